package io.renbeza.client.meta.protocol

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.BundleKey
import io.renbeza.client.meta.bridge.BundleUtils
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bridge.messageIdOf
import io.renbeza.client.meta.bridge.putValue
import io.renbeza.client.meta.util.Version

/** A bundle that could not be read: the [path] of the bad entry in [bundle]. */
class BundleException(val protocol: Protocol?, val bundle: PersistableBundle? = null, val path: String? = null, cause: Throwable? = null) :
    RuntimeException("$path ($protocol)", cause)

/** How a decoder treats a bad item: FULL fails the whole, PARTIAL skips it. */
enum class PartialMode {
    FULL, PARTIAL
}

/** Where the app took a list from. */
enum class ListSource {
    LOCAL, REMOTE, CACHE
}

/**
 * Writes under the key's text name; the value is not checked against the key's type parameter,
 * since the key is taken as BundleKey<*>.
 */
fun put(bundle: PersistableBundle, key: BundleKey<*>, value: Any?) = putValue(bundle, key.key, value)

fun <T> get(bundle: PersistableBundle, key: BundleKey<T>): T? = BundleUtils.opt(bundle, key)

/**
 * For keys known only by their text name, with the expected type given as a class instead of by a
 * BundleKey.
 */
fun <T> get(bundle: PersistableBundle, key: String, type: Class<T>): T? = BundleUtils.optTyped(bundle, key, type)

fun <T> getRequired(bundle: PersistableBundle, key: BundleKey<T>, protocol: Protocol?): T = BundleUtils.require(bundle, key, protocol)

/**
 * Both keys are read under the same protocol; the pair keeps the order first, second.
 */
fun <A, B> getRequiredPair(bundle: PersistableBundle, first: BundleKey<A>, second: BundleKey<B>, protocol: Protocol?): Pair<A, B> =
    BundleUtils.requirePair(bundle, first, second, protocol)

/** The list item at [index]. */
fun bundleAt(bundle: PersistableBundle, index: Int): PersistableBundle? = BundleUtils.optAt(bundle, index)

/** The number sent for a message id. */
fun messageCode(id: MessageId): Int = id.toMessageCode()

/** The message id of a key of the compatibility bundle (its message code as text). */
fun messageTypeOf(key: String): MessageId = messageIdOf(key.toInt())

/** The counter of a request id: the chunk it stands at, 0 for an unchunked request. */
fun counterOf(requestId: RequestId): Int = requestId.currentChunk()

/** The version as text, "major.minor.patch.build". */
fun Version.encode(protocol: Protocol): String = "$major.$minor.$patch.$build"
