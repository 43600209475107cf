package io.renbeza.client;

/**
 * Called when an attempt to abort a request has been answered.
 */
@FunctionalInterface
public interface RequestHandlerOnAbort extends CallbackMethod {

    enum Aborted {
        GRANTED,
        GRANTED_QUICK,
        NOT_GRANTED
    }

    /**
     * Called for NOT_GRANTED as well, not only when the abort is granted.
     */
    void onAbort(Request request, Aborted aborted, Failure failure, Action.Callback<?> awaitedResponse);
}
