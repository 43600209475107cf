package io.renbeza.client;

/**
 * Receives the result of a call, or its failure.
 */
@FunctionalInterface
public interface CallerCallback<T> {

    void invoke(T result, Failure failure);
}
