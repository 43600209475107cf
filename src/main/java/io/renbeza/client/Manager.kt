package io.renbeza.client

/**
 * Dispatches the requests for the actions of one kind.
 */
interface Manager<A : Action<*>> : Requests {

    val client: Client

    val log: Logger

    val disposed: Boolean

    /**
     * requestCode may be omitted from Kotlin, but callback, though nullable, must be passed.
     */
    fun requestFor(action: A, requestCode: Long? = null, callback: RequestHandlerOnRequest?): Boolean

    fun options(request: Request): RequestOptions

    fun process(request: Request): Boolean
}
