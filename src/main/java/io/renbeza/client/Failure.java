/*
 * Describes a failed request through read-only getters, text forms and conversion to a
 * FailureException; FailureUtil moves from one failure to the next through their errors.
 */
package io.renbeza.client;

import java.util.Locale;

/**
 * Failure of a request. Declared in Java: implementations override the getters, Kotlin callers read properties.
 */
public interface Failure extends Output {

    /**
     * FailureUtil.hasFailureCode compares this code at each step of that error chain.
     */
    int getCode();

    Integer getDetailedCode();

    String getMessage();

    String getRequestId();

    Long getRequestCode();

    Integer getCallbackId();

    /**
     * FailureUtil.rootCause looks for a failure carried by this throwable to find the next link.
     */
    Throwable getError();

    String getFailureMessage();

    Tier getOrigin();

    String getVersion();

    String getFullVersion();

    Object getValue();

    <R> R get(Class<R> type);

    String supportCode(boolean includeCallbackId);

    String failureMessage(boolean rootCause, Locale locale);

    FailureException asFailureException();

    FailureException asFailureException(Request request);

    Void raiseFailureException();

    Void raiseFailureException(Request request);
}
