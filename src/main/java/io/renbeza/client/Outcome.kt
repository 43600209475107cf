package io.renbeza.client

/**
 * The result of a suspending call, or its failure.
 */
class Outcome<T>(val result: T?, val failure: Failure?) {

    override fun toString() = if (failure != null) "Outcome[$failure]" else "Outcome[$result]"
}

operator fun <T> Outcome<T>.component1(): T? = result

operator fun <T> Outcome<T>.component2(): Failure? = failure
