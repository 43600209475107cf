package io.renbeza.client.meta.dispatch

/**
 * An error of the POS client raised inside an SDK callback, naming the platform it runs on.
 */
open class ClientError(
    val platform: String,
    val callbackId: Int?,
    message: String?,
    val detailedCode: Int? = null,
    cause: Throwable? = null,
) : RuntimeException(message, cause)

/**
 * A client error raised for MAUI.
 */
class MauiClientError(callbackId: Int?, message: String?, detailedCode: Int? = null, cause: Throwable? = null)
    : ClientError("Maui", callbackId, message, detailedCode, cause)

/** The client error raised for Xamarin is [XamarinException]. */
typealias XamarinClientError = XamarinException
