package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback

/**
 * [ResultCallerCallbackBase] of the list calls whose elements the caller gets in one list;
 * [expected] is the number of elements the call expects at most in one chunk.
 */
internal abstract class TimedCallerCallback<T>(callback: CallerCallback<List<T>>, val expected: Int = 0) :
    ResultCallerCallbackBase<T>(callback)
