package io.renbeza.client

/**
 * Marker of the callback interfaces an app implements; the client looks callbacks up by this type.
 */
interface CallbackMethod
