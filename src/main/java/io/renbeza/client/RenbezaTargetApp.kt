package io.renbeza.client

/**
 * Identity is the built package name plus target. The name and variant are checked when the object
 * is built, and a bad value throws IllegalArgumentException.
 */
public class RenbezaTargetApp @JvmOverloads constructor(

    name: String,

    public val target: RenbezaTarget = RenbezaTarget.ANY,

    variant: String? = null,

) {

    /**
     * The name of the target package to send requests to (see variant).
     */
    public val name: String = run {
        // With no variant, the name must be a full package name, and the error message says so.
        val kind = if (variant.isNullOrBlank()) "package name" else "name"
        // A missing name throws instead of giving an object with an empty package name.
        name.ifAvailable { nameCheck(name, kind) } ?: throw IllegalArgumentException("missing $kind")
    }

    /**
     * The optional variant of the target package to send requests to (see name).
     *
     * E.g. `debug`.
     */
    public val variant: String? = variant.ifAvailable {
        // This initializer reads the checked name, so name must stay declared above variant.
        val checked = variantCheck(it, "variant")
        // Rejects a name that already ends with the variant. For example, "com.x.debug" with
        // "debug" would build "com.x.debug.debug".
        if (this@RenbezaTargetApp.name.endsWith(".$checked")) {
            throw IllegalArgumentException("name cannot end with variant: $name !~ $variant")
        }
        // A variant that is absent gives null, and packageName then equals name.
        checked
    }

    /**
     * The package name of the target to send requests to, built from the given name and variant.
     *
     * @see name
     * @see variant
     */
    public val packageName: String =
        if (this.variant != null) "$name.$variant" else this.name

    /**
     * Return the app.
     */
    public val app: RenbezaApp by lazy(LazyThreadSafetyMode.NONE) {
        when {
            // An exact match is checked before the prefix test, so "io.renbeza" maps to RENBEZA_IO
            // and not WHITE_LABEL.
            this.name == "io.renbeza" -> RenbezaApp.RENBEZA_IO
            this.name.startsWith("io.renbeza") -> RenbezaApp.WHITE_LABEL
            else -> RenbezaApp.THIRD_PARTY
        }
    }

    /**
     * Check if the given target `other` is equal to this target, considering package name and target only.
     *
     * @param other The other target to compare this target to.
     * @return True if targets are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RenbezaTargetApp) {
            return false
        }
        if (other === this) {
            return true
        }
        // Variant is not compared on its own. "com.x" with variant "debug" equals a plain
        // "com.x.debug" with the same target.
        return packageName == other.packageName && target == other.target
    }

    override fun hashCode(): Int {
        // Hashes the same packageName and target text that equals compares, so equal objects hash
        // alike as long as the target's string form is stable.
        return toString().hashCode()
    }

    /**
     * Return a string representation of the target, suitable for logging.
     */
    override fun toString(): String = toString(false)

    /**
     * Return a string representation of the target, suitable for logging.
     *
     * @param includeApp Include the app.
     */
    public fun toString(includeApp: Boolean): String = buildString {
        // The format is "packageName: target", with the app appended in parentheses only on
        // request.
        append(packageName).append(": ").append(target)
        if (includeApp) {
            append(" (").append(app).append(")")
        }
    }

    /**
     * The one-argument form takes a full package name; the two-argument form takes a name plus
     * variant that are joined with a dot.
     */
    public companion object Factory {

        /**
         * Create a reference to the given target `packageName`.
         *
         * @param packageName Name of the target.
         * @param target Target options.
         * @return The target app.
         *
         * @see Renbeza.clientForTarget
         *
         * @see variant
         */
        @JvmStatic
        @JvmOverloads
        public fun of(packageName: String, target: RenbezaTarget = RenbezaTarget.ANY): RenbezaTargetApp =
            RenbezaTargetApp(packageName, target, null)

        /**
         * Create a reference to the target app with the given `name` and `variant`.
         *
         * @param name Name of the target.
         * @param variant Variant of the target.
         * @param target Target options.
         * @return The target app.
         *
         * @see Renbeza.clientForTarget
         */
        @JvmStatic
        @JvmOverloads
        public fun of(name: String, variant: String, target: RenbezaTarget = RenbezaTarget.ANY): RenbezaTargetApp =
            RenbezaTargetApp(name, target, variant)

    }

}

/**
 * Package names and their parts: dot-separated segments, each a letter followed by letters, digits or underscores.
 */
private val SEGMENTS = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*")

private fun nameCheck(name: String, kind: String): String =
    if (SEGMENTS.matches(name)) name else throw IllegalArgumentException("invalid $kind: '$name'")

private fun variantCheck(value: String, kind: String): String =
    if (SEGMENTS.matches(value)) value else throw IllegalArgumentException("invalid $kind: '$value'")
