package io.renbeza.client

/**
 * The [ActionDelegate] of the actions whose result is a list, which may arrive in chunks.
 */
open class ListActionDelegate(identifier: Int, arity: Int) : ActionDelegate(identifier, arity) {

    /**
     * Like the other callOn variants, must be overridden by generated subclasses.
     */
    open fun callOnSuccess(request: Request, result: Any?, chunk: ChunkedList.Chunk?) {
        // Reached only when a subclass does not override this; the message is kept as given.
        throw AbstractMethodError("!dl:100")
    }
}
