package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.util.AppContext

/**
 * Version of this SDK as failures report it.
 */
internal object ClientVersion {

    /**
     * This is the same text as ClientDescriptor.sdkVersion, since both come from
     * AppContext.version.
     */
    fun current(): String = AppContext.version.toString()
}
