package io.renbeza.client

/**
 * Finds the failure carried by a value and follows the chain of failures that caused it.
 */
object FailureUtil {

    /**
     * The failure carried by [value]: a failure itself, the failure of a [FailureException] (also
     * when it is the cause of another throwable, e.g. a CompletionException), of an [Outcome] or
     * of a failed [Result]; null for anything else.
     */
    @JvmStatic
    fun failure(value: Any?): Failure? {
        return when (value) {
            null -> null
            is Failure -> value
            is FailureException -> value.failure
            is Outcome<*> -> value.failure
            is Result<*> -> failure(value.exceptionOrNull())
            is Throwable -> {
                // A throwable that is its own cause ends the walk.
                var cause = value.cause
                var previous: Throwable = value
                while (cause != null && cause !== previous) {
                    // The first FailureException down the chain wins; deeper ones are not looked
                    // at.
                    if (cause is FailureException) return cause.failure
                    previous = cause
                    cause = cause.cause
                }
                // No cause carried a failure, and the throwable itself is not a FailureException
                // here.
                null
            }
            else -> null
        }
    }

    /**
     * The last failure in the chain that starts with the failure of [value], each failure leading
     * to the failure carried by its error. A failure whose error carries no failure is its own
     * root cause; a chain that loops ends at its last failure before the repeat.
     */
    @JvmStatic
    fun rootCause(value: Any?): Failure? {
        var root = failure(value) ?: return null
        val seen = mutableListOf(root)
        while (true) {
            // failure() also searches the error's causes, so a wrapped FailureException continues
            // the chain.
            val next = failure(root.error) ?: return root
            // Identity, not equals, marks a repeat, so equal but distinct failures are still
            // followed.
            if (seen.any { it === next }) return root
            seen += next
            root = next
        }
    }

    /**
     * Whether the failure of [value], or any failure in its chain of causes, has one of [codes].
     */
    @JvmStatic
    fun hasFailureCode(value: Any?, vararg codes: Int): Boolean {
        var failure = failure(value) ?: return false
        val seen = mutableListOf(failure)
        while (true) {
            // The starting failure's own code is tested before any cause.
            if (failure.code in codes) return true
            val next = failure(failure.error) ?: return false
            // A loop ends with false only after each failure in it was tested.
            if (seen.any { it === next }) return false
            seen += next
            failure = next
        }
    }
}

/**
 * The root cause of the failure this throwable carries; see [FailureUtil.rootCause].
 */
fun Throwable.rootCause(): Failure? = FailureUtil.rootCause(this)

/**
 * The root cause of this failure; see [FailureUtil.rootCause].
 */
fun Failure.rootCause(): Failure? = FailureUtil.rootCause(this)
