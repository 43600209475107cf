package io.renbeza.client.meta.format

import java.lang.reflect.AccessibleObject
import java.lang.reflect.AnnotatedElement
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID

/**
 * In a recursive descent, collects any field data annotated by [BindField].
 */
class DataBinder(val data: LocalisedFields) {

    /**
     * Reads the value denoted by `element` on `target`.
     *
     * If `element` is annotated by a [BindField], the value is formatted by its [FieldFormat] and stored under each of
     * its fields, the value is added to `targets` if it belongs to `pkg`, and null is returned.
     *
     * Otherwise no binding takes place and the value is returned if it belongs to `pkg`, else null.
     */
    fun bindAnnotated(target: Any?, element: AnnotatedElement, pkg: String, targets: MutableSet<Any?>): Any? {
        // Read before the annotation check so both the bound and the unbound paths see the same
        // value, even when the member is not annotated.
        val value = readValue(target, element)

        for (annotation in element.annotations) {
            if (annotation is BindField) {
                for (name in annotation.field) {
                    // The annotated name may carry a prefix; entries are stored and looked up
                    // under the stripped name.
                    val field = name.normalize()
                    val entry = data.getEntry(field)
                    data.putEntry(field, data.format(field, entry?.name, value, annotation.format))
                }

                // An annotated value is still recorded as visited when it is in the package, but
                // returning null keeps the caller from descending into it.
                if (isInPackage(value, pkg)) targets += value
                return null
            }
        }
        // Values outside the package, including null and platform types, are never descended into.
        if (!isInPackage(value, pkg)) return null
        return value
    }

    fun readValue(target: Any?, element: AnnotatedElement): Any? {
        val accessible = element as AccessibleObject

        return try {
            // Accessibility is forced on for the read and always switched off again in the finally
            // block, even when the invoke or get throws.
            accessible.isAccessible = true

            when (accessible) {
                is Method -> accessible.invoke(target)
                is Field -> accessible[target]
                else -> error("!$accessible ~ $target")
            }
        } finally {
            accessible.isAccessible = false
        }
    }

    /**
     * A type without a package gets a random name, so it never matches any other package prefix,
     * including its own at a later call.
     */
    fun packageNameOf(type: Class<*>) =
        type.`package`?.name ?: UUID.randomUUID().toString()

    /** Binds all [BindField] annotated fields and methods reachable from `target`, returning the objects visited. */
    fun collectTargets(target: Any?): Set<Any?> {
        if (target == null) return emptySet()

        // Identity semantics stop cycles on objects that are equal but distinct, and ignore
        // overridden equals and hashCode.
        val targets = Collections.newSetFromMap<Any?>(IdentityHashMap())
        val type = target.javaClass

        try {
            // The root type's package becomes the prefix for the whole descent, so only objects
            // under that package are followed.
            bindType(target, type, packageNameOf(type), targets)
        } catch (e: Exception) {
            // ignore failures, returning what was collected so far
        }
        return targets
    }

    fun bindMembers(target: Any?, type: Class<*>, pkg: String, targets: MutableSet<Any?>) {
        // bind all fields of the current type
        for (field in type.declaredFields) {
            // skip static members
            if (!isInstanceMember(field)) continue
            // bind field against target, then recursively against the value of the former
            val value = bindAnnotated(target, field, pkg, targets)
            // Only unannotated in-package values come back non-null, so recursion follows plain
            // containers, not bound leaves.
            if (value != null) bindType(value, value.javaClass, pkg, targets)
        }

        // bind all methods of the current type
        for (method in type.declaredMethods) {
            // skip static members
            if (!isInstanceMember(method)) continue
            // skip all parameterized methods
            if (method.parameterTypes.isNotEmpty()) continue
            // bind method against target, then recursively against the value of the former
            val value = bindAnnotated(target, method, pkg, targets)
            // Only zero-argument methods reach here, since invoke is called without arguments.
            if (value != null) bindType(value, value.javaClass, pkg, targets)
        }
    }

    /**
     * When asSupertype is true the target was already added for its concrete class, so the visited check
     * is skipped for its supertypes and interfaces.
     */
    fun bindType(
        target: Any, type: Class<*>, pkg: String,
        targets: MutableSet<Any?>,
        asSupertype: Boolean = false
    ) {
        // add the target to the collection and quit if it's already present
        if (!asSupertype && !targets.add(target)) return

        // bind the fields and methods of the current type
        bindMembers(target, type, pkg, targets)

        // process all extended interfaces first
        for (interfaceType in type.interfaces) {
            if (isInPackage(interfaceType, pkg)) bindType(target, interfaceType, pkg, targets, asSupertype = true)
        }

        // process the parent class last, if it belongs to the package
        val superclass = type.superclass
        // A null superclass, as for interfaces or Object, fails the package check and ends the
        // walk.
        if (isInPackage(superclass, pkg)) bindType(target, superclass, pkg, targets, asSupertype = true)
    }

    fun isInPackage(target: Any?, pkg: String): Boolean {
        if (target == null) return false
        // A Class argument is checked by its own package, any other value by the package of its
        // runtime class.
        return packageNameOf((target as? Class<*>) ?: target.javaClass).startsWith(pkg)
    }

    fun isInstanceMember(member: Member) =
        !Modifier.isStatic(member.modifiers)

    override fun toString(): String = data.toString()
}
