package io.renbeza.client.meta.connector

import io.renbeza.client.meta.bridge.Protocol

/**
 * The protocol versions that introduced each feature, oldest first; a peer speaking at least a
 * version has its feature. The SDK announces every version from [minimum] to [current] on
 * connect and the app answers in the one it picks.
 */
object ProtocolConstants {

    /**
     * Only minimum() exposes this oldest version. supported() counts down to its minor.
     */
    private val V1_0 = Protocol(1, 0)

    /** Below this version any non-false connect status is accepted. */
    val minimumProtocol = Protocol(1, 1)
    /**
     * Every feature is gated with `>=`, so a peer at 1.5 has all features up to loginPrivilege.
     * The internal versions are read through ProtocolVersions or the helpers below.
     */
    internal val extendedIds = Protocol(1, 2)
    val headerOptions = Protocol(1, 3)
    /**
     * This is 1.4, which brought decline codes and the DCC/surcharge/tipping parameters. version()
     * exposes it.
     */
    private val VERSION = Protocol(1, 4)
    internal val loginPrivilege = Protocol(1, 5)
    val textMaps = Protocol(1, 6)
    internal val serverTimeZone = Protocol(1, 7)
    val plainStoreCard = Protocol(1, 8)
    val textStores = Protocol(1, 9)
    val receiptOptionSets = Protocol(1, 10)
    val receiptEntity = Protocol(1, 11)
    val processorBundle = Protocol(1, 12)
    val fieldFormat = Protocol(1, 13)
    internal val fullCompatibility = Protocol(1, 14)
    internal val capabilityDefaults = Protocol(1, 15)
    val configurationVersion = Protocol(1, 16)
    val availabilityProtocol = Protocol(1, 17)
    /**
     * current() returns this newest version. supported() counts its minor down to 0, so 1.18 to
     * 1.0 gives 19 versions. A later version must take its place in current(). Only the minor
     * varies, so all versions stay 1.x.
     */
    internal val logOffload = Protocol(1, 18)

    /** The oldest version spoken. */
    fun minimum(): Protocol = V1_0

    /** The version with decline codes and DCC/surcharge/tipping parameters. */
    fun version(): Protocol = VERSION

    /** The newest version spoken. */
    fun current(): Protocol = logOffload

    /** Every version spoken, newest first. */
    fun supported(): List<Protocol> = (current().minor() downTo minimum().minor()).map { Protocol(1, it) }
}

/**
 * The versions the connect codec checks (values in [ProtocolConstants]).
 */
object ProtocolVersions {
    /**
     * These are public accessors for versions that ProtocolConstants keeps internal.
     */
    fun fullCompatibility(): Protocol = ProtocolConstants.fullCompatibility
    fun capabilityDefaults(): Protocol = ProtocolConstants.capabilityDefaults
    fun extendedIds(): Protocol = ProtocolConstants.extendedIds
    fun loginPrivilege(): Protocol = ProtocolConstants.loginPrivilege
    fun serverTimeZone(): Protocol = ProtocolConstants.serverTimeZone
}

internal fun minimumProtocol(): Protocol = ProtocolConstants.minimumProtocol

/**
 * This is the same value as current().
 */
internal fun logOffloadProtocol(): Protocol = ProtocolConstants.logOffload

/** Whether [connection] speaks [protocol] or newer. */
internal fun supports(connection: ClientBinding?, protocol: Protocol): Boolean = connection != null && connection.protocol() >= protocol
