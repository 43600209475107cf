package io.renbeza.client;

/**
 * Called when a request has failed.
 */
@FunctionalInterface
public interface FailureHandlerOnFailure extends CallbackMethod {

    /**
     * It has a single method, so lambdas can implement it; see failureHandlerOf.
     */
    void onFailure(Manager<?> manager, Request request, Failure failure);
}
