package io.renbeza.client

/**
 * The requests a manager has been asked for and those it has processed.
 */
interface Requests : Iterable<Processed> {

    val processing: Boolean

    /**
     * A processed record and a requested Request are looked up separately, and either may be null
     * for a given id.
     */
    fun processed(requestId: String): Processed?

    fun processed(): List<Processed>

    fun requested(requestId: String): Request?

    fun requested(): List<Request>
}
