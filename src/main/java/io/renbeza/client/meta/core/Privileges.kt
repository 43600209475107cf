package io.renbeza.client.meta.core

import io.renbeza.client.Privilege
import io.renbeza.client.Privileges
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.connector.ProtocolVersions

/**
 * The privileges of a session whose config names none: the POS privileges of the time, LOGIN
 * from the protocol that introduced it.
 */
internal object DefaultPrivileges {

    /**
     * These are the five base privileges without LOGIN. Their order is kept in every result.
     */
    private val BASE = listOf(Privileges.CONFIG, Privileges.PURCHASE, Privileges.REFUND, Privileges.GET_TRANSACTIONS, Privileges.CANCELLATION)

    /**
     * `+` builds a new list, so BASE is never changed. For example, 1.4 gives the five base
     * privileges, while 1.5 and later add LOGIN as a sixth.
     */
    fun forProtocol(protocol: Protocol): List<Privilege> =
        if (protocol >= ProtocolVersions.loginPrivilege()) BASE + Privileges.LOGIN else BASE
}

/** The kind of environment, as sent in the header: "kotlin", "java", "xamarin", "maui", "discovery". */
internal val IntegratorEnvironment.type: String get() = javaClass.simpleName.removeSuffix("Environment").lowercase()
