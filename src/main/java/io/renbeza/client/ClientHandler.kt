package io.renbeza.client

/**
 * Told when the client has been disposed, with the requests still pending then.
 */
interface ClientHandler : CallbackMethod {

    fun onDispose(client: Client, requests: List<Request>)
}
