package io.renbeza.client.meta.connector

import io.renbeza.client.Privilege
import io.renbeza.client.Privileges
import io.renbeza.client.domain.PaymentProcessor
import io.renbeza.client.domain.PaymentProcessors
import io.renbeza.client.domain.TransactionCvm
import io.renbeza.client.domain.TransactionCvms
import io.renbeza.client.domain.TransactionState
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.domain.TransactionType
import io.renbeza.client.domain.TransactionTypes
import io.renbeza.client.meta.dispatch.ClientCapabilities
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.model.ConfiguredTerminal
import io.renbeza.client.transaction.TippingVariant
import io.renbeza.client.transaction.TippingVariants

/**
 * Reads the values the app sends by name: an enum constant, or the constant of the enum that
 * implements an API interface (e.g. "PURCHASE" for a [TransactionType]).
 */
internal object ClientCodec {

    /**
     * Each API interface is mapped to the enum that implements it, so a decode for the interface
     * can search that enum's constants. An interface not listed here always decodes to null.
     */
    private val implementations: Map<Class<*>, Class<*>> = mapOf(
        Privilege::class.java to Privileges::class.java,
        TippingVariant::class.java to TippingVariants::class.java,
        TransactionType::class.java to TransactionTypes::class.java,
        TransactionState::class.java to TransactionStates::class.java,
        TransactionCvm::class.java to TransactionCvms::class.java,
        PaymentProcessor::class.java to PaymentProcessors::class.java,
    )

    /** The constant of [type] named [value] (case ignored when no exact match); null when none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> decode(value: String, type: Class<T>): T? {
        // A type that is neither an enum nor listed has no constants to search, so the result is
        // null and nothing is thrown.
        val enumType = if (type.isEnum) type else implementations[type] ?: return null
        val constants = enumType.enumConstants ?: return null
        // An exact name match wins over a case-insensitive one. Two constants that differ only in
        // case still decode to the exactly named one.
        return (constants.firstOrNull { (it as Enum<*>).name == value }
            ?: constants.firstOrNull { (it as Enum<*>).name.equals(value, ignoreCase = true) }) as T?
    }
}

internal object EnumUtil {
    /**
     * This is the same lookup with the arguments swapped. It gives null when no constant matches.
     */
    fun <E> of(type: Class<E>, name: String): E? = ClientCodec.decode(name, type)
}

/**
 * The exception message is "!", the simple name, ": " and the value, e.g. "!TransactionType: FOO".
 */
internal object TypeParser {
    /** The constant of [type] named [value]; throws an [IllegalArgumentException] if none. */
    fun <T> parse(value: String, type: Class<T>): T = ClientCodec.decode(value, type) ?: throw IllegalArgumentException("!${type.simpleName}: $value")
}

/**
 * The client state the codecs read outside a request.
 */
internal object ClientManager {

    /**
     * A new state is built on each lastState call from the current capabilities, so nothing is
     * cached between calls.
     */
    class ClientState(val configuredTerminal: ConfiguredTerminal?)

    /** The state of the last connection, null before one was made. */
    fun lastState(): ClientState? = ClientConnector.currentCapabilities()?.let { ClientState(it.terminal) }
}

/** The failure's code as the detailed code of a failure made from it. */
internal fun ErrorResult.toDetailedCode(): Int? = code
