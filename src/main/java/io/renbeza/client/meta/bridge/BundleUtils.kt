package io.renbeza.client.meta.bridge

import android.os.PersistableBundle
import io.renbeza.client.meta.protocol.BundleException
import java.util.Base64

/**
 * Typed reads and writes of the bundles exchanged with the payment app. List items stand at
 * their index as key ("0", "1", ...), with the item count under "s".
 */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
object BundleUtils {

    /**
     * The cast is unchecked: a value of the wrong type fails only where it is used.
     */
    fun <T> opt(bundle: PersistableBundle?, key: BundleKey<T>): T? = bundle?.get(key.key) as T?

    /** The bytes under [key], sent as Base64 text (see putValue). */
    @JvmName("optBytes")
    fun opt(bundle: PersistableBundle?, key: BundleKey<ByteArray>): ByteArray? =
        bundle?.getString(key.key)?.let { Base64.getDecoder().decode(it) }

    fun <T> read(bundle: PersistableBundle?, key: BundleKey<T>): T? = opt(bundle, key)

    fun <T> optRaw(bundle: PersistableBundle?, key: String): T? = bundle?.get(key) as T?

    fun <T> optTyped(bundle: PersistableBundle?, key: String, type: Class<T>): T? {
        val value = bundle?.get(key) ?: return null
        // With a primitive class, isInstance is false for the boxed value, so the value is
        // returned unchecked.
        return if (type.isInstance(value) || type.isPrimitive) value as T else null
    }

    /**
     * List items are keyed by their index, e.g. index 2 reads key "2".
     */
    fun optAt(bundle: PersistableBundle?, index: Int): PersistableBundle? = bundle?.getPersistableBundle(index.toString())

    fun <A, B> optPair(bundle: PersistableBundle?, first: BundleKey<A>, second: BundleKey<B>): Pair<A?, B?> =
        opt(bundle, first) to opt(bundle, second)

    /** The value under [key]; a missing value throws a [BundleException]. */
    fun <T> require(bundle: PersistableBundle?, key: BundleKey<T>, protocol: Protocol?): T =
        opt(bundle, key) ?: throw BundleException(protocol, bundle, key.key)

    /**
     * The first key is read first; if it is missing, the exception comes before the second is
     * read.
     */
    fun <A, B> requirePair(bundle: PersistableBundle?, first: BundleKey<A>, second: BundleKey<B>, protocol: Protocol?): Pair<A, B> =
        require(bundle, first, protocol) to require(bundle, second, protocol)

    /**
     * A null bundle is ignored without error.
     */
    fun put(bundle: PersistableBundle?, key: BundleKey<*>, value: Any?) {
        if (bundle != null) putValue(bundle, key.key, value)
    }

    fun putRaw(bundle: PersistableBundle?, key: String, value: Any?) {
        if (bundle != null) putValue(bundle, key, value)
    }

    /**
     * A null value removes the item at that index.
     */
    fun putAt(bundle: PersistableBundle?, index: Int, value: PersistableBundle?) {
        if (bundle != null) putValue(bundle, index.toString(), value)
    }

    /** A passive message is one only acknowledging traffic; it carries the ack id. */
    fun isPassive(message: AmountRequest?): Boolean = message?.holder()?.isPassive == true

    /**
     * isPassive is true only for a non-null message, so the !! cannot throw.
     */
    fun isPassiveAck(message: AmountRequest?): Boolean = isPassive(message) && !message!!.error

    /** The request id without its chunk/page suffix: the UUID string. */
    fun baseKey(requestId: RequestId): String = requestId.uuid.toString()

    /**
     * Two null ids are equal; otherwise both the UUID and the type must match.
     */
    fun equal(first: RequestId?, second: RequestId?): Boolean = first?.uuid == second?.uuid && first?.type == second?.type
}
