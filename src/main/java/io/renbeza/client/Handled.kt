package io.renbeza.client

import android.os.Handler

/**
 * Something whose callbacks run on a handler.
 */
interface Handled {

    /**
     * Null is allowed, so callers must not assume a handler exists.
     */
    val handler: Handler?

    val threadNaming: Boolean get() = true
}
