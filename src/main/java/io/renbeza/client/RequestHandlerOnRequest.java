package io.renbeza.client;

/**
 * Called once the request for an action has been created.
 */
@FunctionalInterface
public interface RequestHandlerOnRequest extends CallbackMethod {

    /**
     * Receives the newly created request, for example to keep its id.
     */
    void onRequest(Request request);
}
