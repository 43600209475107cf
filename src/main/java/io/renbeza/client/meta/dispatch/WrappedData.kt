package io.renbeza.client.meta.dispatch

/**
 * Callback data carried in a wrapper: the action gets [value], while chunking still sees the wrapper.
 */
internal class WrappedData(val value: Any?)
