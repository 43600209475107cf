package io.renbeza.client.domain

import java.util.concurrent.ConcurrentHashMap

/**
 * A card scheme, known by its [id]; two schemes with the same id are equal. [of] keeps one
 * instance per id, and [valueOf] finds a scheme obtained before by its name.
 */
class Scheme private constructor(val id: Int, val name: String?) {

    /**
     * Equality is by id alone, matching hashCode, so schemes from different sources with the same
     * id are equal.
     */
    override fun equals(other: Any?): Boolean = other is Scheme && (this === other || id == other.id)

    override fun hashCode(): Int = id

    override fun toString(): String = name ?: id.toString()

    companion object {

        // Must be declared before NO_SCHEME, whose of() call runs during companion initialisation
        // and needs the map. valueOf finds only schemes already created, NO_SCHEME included.
        private val schemes = ConcurrentHashMap<Int, Scheme>()

        /** No scheme: lets the payment app pick the scheme itself. */
        @JvmField
        val NO_SCHEME = of(0, "NO_SCHEME")

        /** The scheme with [id]; the name given first for an id is kept. */
        @JvmStatic
        fun of(id: Int, name: String?): Scheme = schemes.getOrPut(id) { Scheme(id, name) }

        /** The scheme obtained before with [name] (case ignored); throws an [IllegalArgumentException] if none. */
        @JvmStatic
        fun valueOf(name: String): Scheme =
            schemes.values.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: throw IllegalArgumentException("!scheme: $name")
    }
}
