package io.renbeza.client.meta.dispatch

/**
 * A part of the engine that is disposed by clearing it; [clear] tells whether its content is dropped too.
 */
internal interface Disposable : io.renbeza.client.meta.util.Disposable {

    fun clear(clear: Boolean)
}
