package io.renbeza.client.meta.receipt

/**
 * A trait that decides from field values whether its node is printed. It tests the values of the
 * named [fields], or, when none are named, of the fields in the node it belongs to; [mode] says
 * whether all of them (AND) or one of them (OR) must pass. A condition with no field to test passes.
 */
abstract class Condition(val mode: Mode, val fields: List<String>) : Trait {

    enum class Mode { AND, OR }

    /** True if one field's [value] (null when the field is missing) passes. */
    protected abstract fun passes(value: String?): Boolean

    /**
     * True if the node is printed.
     *
     * @param node the node the condition belongs to
     * @param values the value of a field by its key, such as `LocalisedFields::formatted`
     */
    open fun test(node: Node, values: (String) -> String?): Boolean {
        // A named field list replaces the node's own fields entirely; the two are never combined.
        val keys = fields.ifEmpty { keysOf(node) }
        // Without this, an OR condition with no keys would fail, since any() over nothing is false
        // while all() is true.
        if (keys.isEmpty()) return true
        return if (mode == Mode.OR) keys.any { passes(values(it)) } else keys.all { passes(values(it)) }
    }

    /**
     * Collects field keys depth-first through nested groups; text nodes and blocks contribute
     * none.
     */
    private fun keysOf(node: Node): List<String> = when (node) {
        is Field<*> -> listOf(node.key)
        is Group -> node.nodes.flatMap { keysOf(it) }
        else -> emptyList()
    }

}

/** Printed when the field values are not all blank ("optional" in template text). */
object NotBlank : Condition(Mode.OR, emptyList()) {
    override val name: String get() = "optional"

    val W: NotBlank get() = this

    override fun passes(value: String?): Boolean = !value.isNullOrBlank()
}

/**
 * Printed when the field values hold a match of [regex]. Its template value is the regex, followed,
 * when it names fields, by ";mode;field,field" (see [conditionOf]).
 */
open class Matches(val regex: String, mode: Mode, vararg fields: String) : Condition(mode, fields.toList()) {
    /**
     * Defaults to AND, so every named field must match.
     */
    constructor(regex: String, vararg fields: String) : this(regex, Mode.AND, *fields)

    private val pattern = Regex(regex)

    override val name: String get() = "include"
    /**
     * The mode is written only with fields, because conditionOf reads a value without a mode part
     * as a regex on the node's own fields.
     */
    override val value: String get() = if (fields.isEmpty()) regex else "$regex;$mode;" + fields.joinToString(",")

    /**
     * A missing field never matches, even when the regex would match empty text.
     */
    override fun passes(value: String?): Boolean = value != null && pattern.containsMatchIn(value)
}

/** Printed exactly when the same [Matches] condition would not be. */
open class NotMatches(regex: String, mode: Mode, vararg fields: String) : Matches(regex, mode, *fields) {
    constructor(regex: String, vararg fields: String) : this(regex, Mode.AND, *fields)

    override val name: String get() = "exclude"

    /**
     * Negates the whole test, mode included: AND becomes "not all match", and a condition with no
     * field to test fails.
     */
    override fun test(node: Node, values: (String) -> String?): Boolean = !super.test(node, values)
}

/**
 * The regex, mode and fields of a [Matches] condition's template [value], as the condition writes
 * it; a value with no ";AND;" or ";OR;" part is a regex alone, tested on the node's own fields.
 */
internal fun conditionOf(value: String): Triple<String, Condition.Mode, Array<String>> {
    val parts = value.split(';')
    // The mode is the next-to-last ';' part, e.g. "^4;OR;pan,bin" gives regex "^4", OR and fields
    // [pan, bin]; a value without ';' has none.
    val mode = parts.getOrNull(parts.size - 2)?.let { name -> Condition.Mode.values().firstOrNull { it.name == name } }
        ?: return Triple(value, Condition.Mode.AND, emptyArray())
    // Rejoining keeps any ';' inside the regex itself; empty names from ",," or a trailing comma
    // are dropped.
    return Triple(parts.dropLast(2).joinToString(";"), mode, parts.last().split(',').filter { it.isNotEmpty() }.toTypedArray())
}
