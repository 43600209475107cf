package io.renbeza.client.meta.binding2

/**
 * Why a bound service connection ended or could not be made.
 */
class ConnectionReason(private val kind: Kind, val component: String?) {

    /** The same values as [ServiceConnectionException.ConnectionReason]. */
    enum class Kind {
        /**
         * Here CONNECT also covers a bind timeout, and UNUSABLE covers a null binding.
         */
        NULL, DIED, CONNECT, DISCONNECT, UNUSABLE
    }

    fun kind(): Kind = kind

    override fun toString(): String = "$kind ($component)"
}
