/*
 * Reports a failed or lost service connection as an IllegalStateException that carries the
 * component and a ConnectionReason.
 */
package io.renbeza.client.meta.binding2

import android.content.ComponentName

class ServiceConnectionException(message: String, val component: ComponentName, val reason: ConnectionReason, cause: Throwable? = null) : IllegalStateException(message, cause) {

    enum class ConnectionReason {
        NULL, DIED, CONNECT, DISCONNECT, UNUSABLE
    }

    /**
     * With includeType the reason is appended, for example "bind lost (DIED)"; toString uses the
     * short form.
     */
    fun describe(includeType: Boolean): String {
        return if (includeType) "$message ($reason)" else message.toString()
    }

    override fun toString(): String = describe(false)

}
