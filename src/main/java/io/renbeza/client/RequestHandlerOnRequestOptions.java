package io.renbeza.client;

/**
 * Called when the options of a request can be set.
 */
@FunctionalInterface
public interface RequestHandlerOnRequestOptions extends CallbackMethod {

    /**
     * This is where options are set, before the request is sent.
     */
    void onRequestOptions(Request request, RequestOptions options);
}
