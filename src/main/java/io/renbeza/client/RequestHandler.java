/*
 * Gathers the four request callbacks into one interface whose defaults do nothing, so an app
 * overrides only what it needs; of builds one from separate callbacks. ClientUtil.requestHandler
 * takes the handler from ClientOptions unless it is the caller itself.
 */
package io.renbeza.client;

/**
 * All request callbacks in one; each does nothing unless overridden.
 */
public interface RequestHandler extends RequestHandlerOnAbort, RequestHandlerOnFinal, RequestHandlerOnRequest, RequestHandlerOnRequestOptions {

    /**
     * ClientUtil.onRequest and onAbort call a callback only when it also implements these
     * interfaces, so they land in these empty bodies unless overridden.
     */
    @Override
    default void onRequest(Request request) {
    }

    @Override
    default void onRequestOptions(Request request, RequestOptions options) {
    }

    @Override
    default void onAbort(Request request, Aborted aborted, Failure failure, Action.Callback<?> awaitedResponse) {
    }

    @Override
    default void onFinal(Manager<?> manager, Long requestCode, Request request, Object produced) {
    }

    /**
     * @deprecated As of 1.4.2, use {@link #onFinal}.
     */
    @Deprecated
    default void onComplete(Manager<?> manager, Long requestCode, Request request, Object produced) {
    }

    /**
     * A handler whose slots call the given handlers; a null slot calls nothing.
     */
    static RequestHandler of(RequestHandlerOnRequest onRequest, RequestHandlerOnAbort onAbort, RequestHandlerOnFinal onFinal,
                             RequestHandlerOnRequestOptions onRequestOptions) {
        // This handler does not override onComplete, so that call keeps the empty default.
        return new RequestHandler() {
            @Override
            public void onRequest(Request request) {
                // Each slot is checked for null on every call, so passing all four as null gives a
                // handler that ignores everything.
                if (onRequest != null) onRequest.onRequest(request);
            }

            @Override
            public void onRequestOptions(Request request, RequestOptions options) {
                if (onRequestOptions != null) onRequestOptions.onRequestOptions(request, options);
            }

            @Override
            public void onAbort(Request request, Aborted aborted, Failure failure, Action.Callback<?> awaitedResponse) {
                if (onAbort != null) onAbort.onAbort(request, aborted, failure, awaitedResponse);
            }

            @Override
            public void onFinal(Manager<?> manager, Long requestCode, Request request, Object produced) {
                if (onFinal != null) onFinal.onFinal(manager, requestCode, request, produced);
            }
        };
    }
}
