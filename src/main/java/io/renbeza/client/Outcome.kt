package io.renbeza.client

/**
 * The result of a suspending call, or its failure.
 */
class Outcome<T>(val result: T?, val failure: Failure?) {

    /** The result, which must be there. */
    val resultNonNull: T get() = result!!

    /**
     * Hands both fields to the callback unchanged; nothing here chooses between result and
     * failure.
     */
    fun deliverTo(callback: CallerCallback<in T>) = callback.invoke(result, failure)

    fun runOutcome(callback: CallerCallback<in T>) = deliverTo(callback)

    /**
     * True when there is no failure; otherwise the failure is delivered to the callback, with no
     * result, and false is returned.
     */
    fun checkOrDeliverTo(callback: CallerCallback<*>): Boolean {
        if (failure == null) return true
        // The result slot gets null, which fits any result type, so the callback's type argument
        // does not matter.
        @Suppress("UNCHECKED_CAST")
        (callback as CallerCallback<Any?>).invoke(null, failure)
        return false
    }

    /**
     * A set failure wins in the text even if a result is also present.
     */
    override fun toString() = if (failure != null) "Outcome[$failure]" else "Outcome[$result]"
}

/**
 * With component2, lets callers write val (result, failure) = outcome.
 */
operator fun <T> Outcome<T>.component1(): T? = result

operator fun <T> Outcome<T>.component2(): Failure? = failure
