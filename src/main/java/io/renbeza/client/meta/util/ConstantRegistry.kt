/*
 * Maps constant values back to the names of the public fields declaring them, found by reflection
 * over classes or objects given to the constructor or to register. Each value also keeps at most
 * one field annotation of a configured type, which annotationsByValue and getAnnotationsOfType
 * read; both maps are plain HashMaps without locking.
 */
package io.renbeza.client.meta.util

/**
 * Registry for (constant) values. Able to reverse-lookup values by their declared name.
 *
 * Field declared with [Deprecated] are not registered.
 */
class ConstantRegistry<T: Any>(private val type: Class<T>, private val annotations: Set<Class<out Annotation>>, vararg names: Any?) {

    /**
     * Single-annotation form; a null annotation means no annotations are recorded.
     */
    constructor(type: Class<T>, annotation: Class<out Annotation>? = null, vararg names: Any?): this(type, if (annotation != null) setOf(annotation) else emptySet(), *names)

    private val nameByValue: MutableMap<T, String> = HashMap()
    private val annotationSetsByValue: MutableMap<T, MutableSet<Annotation>> = HashMap(8, 1F)

    init {
        for (name in names) {
            register(name)
        }
    }


    /**
     * Example: with 3 registered as STATE_IDLE, qualify gives "3=STATE_IDLE", otherwise
     * "STATE_IDLE"; an unregistered 7 gives "7" and null gives null.
     */
    fun describe(value: T?, qualify: Boolean): String? {
        val name = nameByValue[value]
        return if (name != null)
            if (qualify) "$value=$name" else name
        else
            value?.toString()
    }

    val annotationsByValue: Map<T, Set<Annotation>>
        get() = annotationSetsByValue

    @Suppress("UNCHECKED_CAST")
    fun<A : Annotation> getAnnotationsOfType(type: Class<A>): Map<T, A> =
        annotationSetsByValue
            .mapNotNull { (k, v) ->
                val annotation = v.firstOrNull { type.isInstance(it) }
                annotation?.let { k to (it as A) }
            }
            .toMap()


    /**
     * Registers the public fields of the given class or object; names shorter than four characters are skipped.
     */
    @Suppress("UNCHECKED_CAST")
    fun register(names: Any?) {
        // A Class argument is scanned as is; any other non-null value is scanned through its
        // runtime class, and null throws here.
        val cls = names as? Class<*> ?: names!!::class.java
        for (f in cls.fields) {
            if (f.name.length >= 4 && isAssignableType(type, f.type)) {
                val key = f.get(null)
                val name = f.name
                val deprecated = f.getAnnotation(Deprecated::class.java) ?: f.getAnnotation(java.lang.Deprecated::class.java)
                if (deprecated == null) {
                    val previousName = nameByValue[key as T]
                    // When two fields hold the same value, the later field's name replaces the
                    // earlier one, while the annotation already stored for that value is kept.
                    nameByValue.put(key, name)
                    for (annotationType in annotations) {
                        val annotation = f.getAnnotation(annotationType)
                        if (annotation != null && annotationSetsByValue[key] == null) {
                            annotationSetsByValue[key] = mutableSetOf<Annotation>().also { it += annotation }
                        }
                    }
                }
            }
        }
    }

}
