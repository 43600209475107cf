package io.renbeza.client;

/**
 * Called when a request has reached its final state, after the result or failure has been delivered.
 */
@FunctionalInterface
public interface RequestHandlerOnFinal extends CallbackMethod {

    /**
     * requestCode is boxed and may be null.
     */
    void onFinal(Manager<?> manager, Long requestCode, Request request, Object produced);
}
