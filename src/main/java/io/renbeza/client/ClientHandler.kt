package io.renbeza.client

/**
 * Told when the client has been disposed, with the requests still pending then.
 */
interface ClientHandler : CallbackMethod {

    /**
     * requests lists those still pending at disposal, and it may be empty.
     */
    fun onDispose(client: Client, requests: List<Request>)

    /** Called when the client is connected, or failed to connect; does nothing by default. */
    fun onConnect(client: Client, capabilities: Capabilities?, failure: Failure?) {}
}
