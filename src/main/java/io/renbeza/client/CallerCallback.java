package io.renbeza.client;

/**
 * Receives the result of a call, or its failure.
 */
@FunctionalInterface
public interface CallerCallback<T> {

    void invoke(T result, Failure failure);

    /**
     * A failure reported before there is a result: delivered as {@code invoke(null, failure)}.
     */
    default void onFailure(Manager<?> manager, Request request, Failure failure) {
        // Only the failure reaches invoke; the manager and the request are dropped.
        invoke(null, failure);
    }
}
