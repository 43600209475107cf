package io.renbeza.client;

/**
 * Failure callback whose default raises the failure as a {@link FailureException}.
 */
public interface FailureHandler extends FailureHandlerOnFailure {

    @Override
    default void onFailure(Manager<?> manager, Request request, Failure failure) {
        // The request is passed on so that the exception carries the failed request.
        failure.raiseFailureException(request);
    }
}
