package io.renbeza.client.meta.bundles

import android.content.Intent
import android.os.BaseBundle
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.ToStringHelper
import java.util.Objects

/**
 * Wraps a PersistableBundle with a prefix. Facilitates reading and writing namespaced arguments and
 * parameters into and from an [Intent]'s [Bundle].
 *
 * An Intent may carry a [PersistableBundle] embedded with a key of the same name as the prefix.
 * This wrapper holds the extracted [PersistableBundle] and can inject it back into other Intents.
 *
 * @param prefix the prefix to filter with
 * @param bundle the `prefix` bundle
 */
class PrefixedBundle private constructor(val prefix: String, val bundle: PersistableBundle) {

    /**
     * Returns the size of this bundle.
     *
     * @return number of entries in the bundle
     */
    val size: Int
        /** Returns the size of the wrapped bundle. */
        get() = bundle!!.size()

    /**
     * Creates a copy of our Bundle.
     *
     * Does not filter by prefix.
     *
     * @param logger facility to which any syntethic log entries are written
     * @return a copy of [.bundle]
     */
    fun copyBundle(logger: Logger2?): PersistableBundle {
        // The result of deepCopy is discarded; the copy returned is rebuilt entry by entry through
        // putValue, so values are converted by the same rules as any other write.
        bundle.deepCopy()
        val deepCopy = PersistableBundle()
        for (key in bundle.keySet())
            putValue(logger, prefix, key, bundle[key], deepCopy)
        return deepCopy
    }

    /**
     * Stores this bundle as an extra with its defined prefix into [intents] where `intents`
     * can either be a single or an [Iterable] of Intents.
     *
     * @param T either an [Intent] or [Iterable] of [Intent]
     * @param intents an Intent or Iterable&lt;Intent&gt;
     */
    fun <T> putInto(intents: T): T {
        // A single Intent is not Iterable, so it takes the else branch; any element of an Iterable
        // that is not an Intent throws ClassCastException.
        if (intents is Iterable<*>) {
            for (intent in intents)
                (intent as Intent).putExtra(prefix, bundle)
        } else (intents as Intent).putExtra(prefix, bundle)
        return intents
    }

    /**
     * Bundle equality here is the reference equality of PersistableBundle, so two wrappers with
     * equal contents in distinct bundles compare unequal.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj !is PrefixedBundle)
            return false
        if (this === obj)
            return true
        return prefix == obj.prefix && bundle == obj.bundle
    }

    override fun hashCode(): Int {
        return Objects.hash(prefix, bundle)
    }

    override fun toString(): String {
        return ToStringHelper.format(this, arrayOf(prefix, bundle!!.size()))
    }

    companion object {

        /** Writes all elements into the `/b` bundle.  */
        const val MODE_NONE = 0

        /** Removes the prefix from the key, if present, when writing into the `/b` bundle.  */
        const val MODE_STRIP_PREFIX = 1

        /** Adds the prefix to the key if required when writing into the `/b` bundle.  */
        const val MODE_ADD_PREFIX = 2

        /** Writes only keys with the provided prefix, with the prefix removed.  */
        const val MODE_EXTRACT_PREFIX = 3

        /** Removes anything with the provided prefix from the source bundle.  */
        const val MODE_FILTER_PREFIX = 4

        /**
         * Wraps `iextras` in a [PrefixedBundle].
         *
         * @param logger facility to which any syntethic log entries are written
         * @param prefix the prefix to extract
         * @param iextras an argument [PersistableBundle]
         * @return instance of [PrefixedBundle] or null if `iextras` is null or evaluating it fails
         */
        fun wrap(logger: Logger2?, prefix: String, iextras: PersistableBundle?): PrefixedBundle? {
            try {
                if (iextras != null) {
                    // An empty bundle is logged at VERBOSE rather than DEBUG so that empty wraps
                    // stay quiet at the usual level.
                    val paramsLevel = if (iextras.size() == 0)
                        Log.VERBOSE
                    else
                        Log.DEBUG
                    val rv = PrefixedBundle(prefix, iextras)
                    if (logger != null && logger.isLoggable(paramsLevel)) {
                        // Building the log entry may throw; the failure is swallowed so logging
                        // never prevents returning the wrapper.
                        val entry = try {
                            logger.entry("__ead68d1d067dc298bc0cb053a7fb98be__%s", rv)
                        } catch (t: Throwable) {
                            null
                        }
                        if (entry is LogEntry)
                            logger.write(logger.tag(), paramsLevel, entry)
                        else if (entry != null)
                            logger.writeFormatted(logger.tag(), paramsLevel, entry)
                    }
                    return rv
                }
            } catch (e: Throwable) {
                if (logger != null && logger.isLoggable(Log.ERROR)) {
                    val entry = try {
                        logger.entry(e, "__c243ba9124ed568d9d125eae97dd218dc3241fbb597b0dceb6d5cc2dbba80025__%s", iextras)
                    } catch (t: Throwable) {
                        null
                    }
                    if (entry is LogEntry)
                        logger.write(logger.tag(), Log.ERROR, entry)
                    else if (entry != null)
                        logger.writeFormatted(logger.tag(), Log.ERROR, entry)
                }
            }
            return null
        }

        /**
         * Puts `v` under `k` into `b`, converting it to a type the bundle supports.
         *
         * @param logger facility to which any syntethic log entries are written
         * @param prefix the prefix to extract
         * @param k the key to write into b
         * @param v the value to write into b
         * @param b the bundle to modify
         * @param B the type of bundle
         * @return modified `b`
         */
        fun <B : BaseBundle?> putValue(logger: Logger2?, prefix: String, k: String?, v: Any?, b: B): B {
            // Set when the value type cannot be stored in the target bundle kind; the value is
            // then dropped and a warning logged.
            var malformed = false
            if (v != null)
                if (v is CharSequence) {
                    val s = v.toString()
                    // Empty strings are never written, so the key stays absent.
                    if (s.length > 0)
                        b!!.putString(k, s)
                } else if (v is Int)
                    b!!.putInt(k, v.toInt())
                else if (v is Long)
                    b!!.putLong(k, v.toLong())
                else if (v is Double)
                    b!!.putDouble(k, v.toDouble())
                else if (v is Boolean)
                    b!!.putBoolean(k, v)
                else if (v is Enum<*>) {
                    // An enum is stored twice: its name under k and its ordinal under "k.o", e.g.
                    // key "mode" also yields "mode.o" = 2 for the third constant.
                    b!!.putString(k, v.toString())
                    b.putInt("$k.o", v.ordinal)
                } else if (v is Array<*> && v.javaClass.componentType == String::class.java)
                    b!!.putStringArray(k, v as Array<String>)
                else if (v is Array<*> && v.javaClass.componentType == Parcelable::class.java) {
                    if (b is Bundle)
                        b.putParcelableArray(k, v as Array<Parcelable>)
                    else
                        malformed = true
                }
                else if (v is ByteArray) {
                    // Byte, char and short arrays are widened to int arrays, since that is the
                    // narrowest integer array both bundle kinds accept; a byte of -1 stays -1.
                    val chars = IntArray(v.size)
                    var i = 0
                    for (ch in v)
                        chars[i++] = ch.toInt()
                    b!!.putIntArray(k, chars)
                } else if (v is CharArray) {
                    val chars = IntArray(v.size)
                    var i = 0
                    for (ch in v)
                        chars[i++] = ch!!.toInt()
                    b!!.putIntArray(k, chars)
                } else if (v is ShortArray) {
                    val chars = IntArray(v.size)
                    var i = 0
                    for (ch in v)
                        chars[i++] = ch.toInt()
                    b!!.putIntArray(k, chars)
                } else if (v is IntArray)
                    b!!.putIntArray(k, v)
                else if (v is LongArray)
                    b!!.putLongArray(k, v)
                else if (v is DoubleArray)
                    b!!.putDoubleArray(k, v)
                else if (v is BooleanArray)
                    b!!.putBooleanArray(k, v)
                else if (v is PersistableBundle) {
                    // A nested PersistableBundle is copied into a PersistableBundle target; into a
                    // plain Bundle its entries are merged flat and k is ignored.
                    if (b is PersistableBundle)
                        b.putPersistableBundle(k, PersistableBundle(v))
                    else
                        b!!.putAll(v as PersistableBundle)
                } else if (v is Collection<*>) {
                    if (b !is PersistableBundle)
                        malformed = true
                    else {
                        // Collections become a sub-bundle keyed "0-", "1-", ...; null elements are
                        // skipped but still advance the index, so positions are preserved with
                        // gaps.
                        var i = 0
                        val subbundle2 = PersistableBundle()
                        for (element in v) {
                            if (element != null)
                                putValue(logger, prefix, "$i-", element, subbundle2)
                            i++
                        }
                        b.putPersistableBundle(k, subbundle2)
                    }
                } else if (v is Map<*, *>) {
                    if (b !is PersistableBundle)
                        malformed = true
                    else {
                        val subbundle = PersistableBundle()
                        // Null keys and null values are dropped; other keys are stringified.
                        for ((key, value) in v)
                            if (key != null && value != null)
                                putValue(logger, prefix, key.toString(), value, subbundle)
                        (b as PersistableBundle).putPersistableBundle(k, subbundle)
                    }
                } else if (v is BaseBundle) {
                    if (b !is PersistableBundle)
                        malformed = true
                    else
                        (b as PersistableBundle).putPersistableBundle(k, filterBundle(logger, prefix, v as BaseBundle?,
                            MODE_NONE))
                } else if (v is Parcelable) {
                    if (b !is Bundle)
                        malformed = true
                    else
                        (b as Bundle).putParcelable(k, v as Parcelable?)
                } else
                    malformed = true
            // A null v is silently ignored, not treated as malformed.
            if (malformed && logger != null)
                logger.log(Log.WARN,
                    "__e00ebfbac71483c2597e6b64da5e5a438cd726c0e64fb779254b413a473cc14beaba72a1c71e019139761295e677cf43__%s__d26625994e4d946c5e23c758711fc360__%s__edf3e830fefc142a9e5e6f38268004f4__%s",
                    k, v, b)
            return b
        }

        /**
         * Extracts the bundle entries (if any) from `ppextras` and the extras of `intent` for the
         * given prefix.
         *
         * @param logger facility to which any syntethic log entries are written
         * @param prefix the prefix to extract
         * @param intent an argument [Intent] or null
         * @param ppextras an argument [BaseBundle] or null
         * @param multiplexPrefix false to only remove the prefixed extras of `intent` and return null
         * @return matching bundle or null
         */
        fun extractFromIntent(logger: Logger2?, prefix: String, intent: Intent?, ppextras: BaseBundle?, multiplexPrefix: Boolean): PersistableBundle? {
            var rv: PersistableBundle? = null

            // Entries of the embedded bundle keep their keys, with the prefix stripped from any
            // that carry it.
            if (multiplexPrefix)
                try {
                    rv = filterBundle(logger, prefix, ppextras, MODE_STRIP_PREFIX)
                } catch (e: Throwable) {
                    if (logger != null && logger.isLoggable(Log.ERROR)) {
                        val entry = try {
                            logger.entry(e,
                                "__79368383f7537e843f371f2ae0e30411460a769cf1b956aa7f751a12ea02fdd0e66909096fdf491e0bc035aee55e011b__%s",
                                ppextras)
                        } catch (t: Throwable) {
                            null
                        }
                        if (entry is LogEntry)
                            logger.write(logger.tag(), Log.ERROR, entry)
                        else if (entry != null)
                            logger.writeFormatted(logger.tag(), Log.ERROR, entry)
                    }
                    rv = null
                }


            try {
                if (intent != null) {

                    val trail = intent.extras
                    if (trail != null)
                        if (multiplexPrefix) {
                            // The embedded bundle under the bare prefix key is removed first so it
                            // is not picked up as a prefixed entry; only this copy of the intent's
                            // extras changes.
                            trail.remove(prefix)
                            val src = filterBundle(logger, prefix, trail, MODE_EXTRACT_PREFIX)
                            // Intent extras are merged over the embedded bundle, so on a duplicate
                            // key the intent's value wins.
                            if (rv != null)
                                for (key in src.keySet())
                                    putValue(logger, prefix, key, src[key], rv)
                            else
                                rv = src
                        } else {
                            filterBundle(logger, prefix, trail, MODE_FILTER_PREFIX)
                            intent.replaceExtras(trail)
                        }
                }
            } catch (e: Throwable) {
                if (logger != null && logger.isLoggable(Log.ERROR)) {
                    val entry = try {
                        logger.entry(e,
                            "__7cba160bcc58859b61cc7229430a7b50ebf0e46d0ead164bb7dad8c94677fa100cd9641af81e390d47e0275c2bc5c77f__%s",
                            intent)
                    } catch (t: Throwable) {
                        null
                    }
                    if (entry is LogEntry)
                        logger.write(logger.tag(), Log.ERROR, entry)
                    else if (entry != null)
                        logger.writeFormatted(logger.tag(), Log.ERROR, entry)
                }
            }

            // An empty result is reported as null so callers need not check size.
            return if (rv == null || rv.size() == 0) null else rv
        }

        /**
         * Returns a [PersistableBundle] containing the key-values from `source`, selected and
         * renamed according to `mode`.
         *
         * @param logger facility to which any syntethic log entries are written
         * @param prefix the prefix for which the entries are to be extracted
         * @param source the source [BaseBundle] to extract values from
         * @param mode how the routine is to operate
         * @return a [PersistableBundle] containing the key-values
         */
        fun filterBundle(logger: Logger2?, prefix: String, source: BaseBundle?, mode: Int): PersistableBundle {
            // A null source gives an empty result; only MODE_FILTER_PREFIX modifies the source.
            val originalKeys = source?.keySet() ?: emptySet()

            var nk: String?
            var nv: Any?
            val rv = PersistableBundle(originalKeys.size)
            var desired: MutableList<String>? = null
            for (ok in originalKeys) {
                if (mode == MODE_NONE) {
                    nk = ok
                    nv = source!![ok]
                } else if (mode == MODE_STRIP_PREFIX) {
                    // Stripping is a plain prefix match, so prefix "p" turns key "pay" into "ay".
                    if (ok.startsWith(prefix)) {
                        nk = ok.substring(prefix.length)
                        nv = source!![ok]
                    } else {
                        nk = ok
                        nv = source!![ok]
                    }
                } else if (mode == MODE_ADD_PREFIX) {
                    if (ok.startsWith(prefix)) {
                        nk = ok
                        nv = source!![ok]
                    } else {
                        nk = prefix + ok
                        nv = source!![ok]
                    }
                } else if (mode == MODE_EXTRACT_PREFIX) {
                    if (ok.startsWith(prefix)) {
                        nk = ok.substring(prefix.length)
                        nv = source!![ok]
                    } else
                        continue
                } else if (mode == MODE_FILTER_PREFIX) {
                    if (!ok.startsWith(prefix))
                        continue

                    // Keys are collected and removed after the loop because removing while
                    // iterating the key set would break the iteration.
                    if (desired == null)
                        desired = ArrayList(originalKeys.size)
                    desired.add(ok)
                    continue
                } else
                    continue

                putValue(logger, prefix, nk, nv, rv)
            }

            if (desired != null)
                for (k in desired)
                    source!!.remove(k)

            return rv
        }

        /**
         * Extracts `prefix` [PersistableBundle] under all support conventions from
         * `intent`.
         *
         * Does not pass the `prefix` value inside [Intent.getExtras].
         *
         * @param logger facility to which any syntethic log entries are written
         * @param prefix the prefix to extract
         * @param intent the [Intent] to extract values from
         * @param ppextras the bundle embedded in `intent` or null
         * @return matching bundle or null
         */
        fun fromIntent(logger: Logger2?, prefix: String, intent: Intent?, ppextras: BaseBundle?): PrefixedBundle? {
            return wrap(logger, prefix, extractFromIntent(logger, prefix, intent, ppextras, true))
        }

        /**
         * Extracts `prefix` [PersistableBundle] under all support conventions from
         * `iextras`.
         *
         * Works like [.fromIntent] but extraction source is `iextras`.
         *
         * @param logger facility to which any syntethic log entries are written
         * @param prefix the prefix to extract
         * @param iextras any or null
         * @return matching prefixed bundle or null
         */
        fun fromAny(logger: Logger2?, prefix: String, iextras: Any?): PrefixedBundle? {
            return fromObject(logger, prefix, iextras, true)
        }

        /** Works like [.fromAny] with control over `multiplexPrefix`. */
        fun fromObject(logger: Logger2?, prefix: String, iextras: Any?, multiplexPrefix: Boolean): PrefixedBundle? {
            var ppextras: PersistableBundle? = null

            if (iextras is Intent) {
                val intent: Intent = iextras
                // The embedded bundle is read under the prefix key; a non-bundle value there is
                // ignored.
                val ioextras = intent.getParcelableExtra<Parcelable>(prefix) as? BaseBundle

                ppextras = extractFromIntent(logger, prefix, intent,
                    ioextras,
                    multiplexPrefix)
            } else if (iextras is BaseBundle)
                ppextras = extractFromIntent(logger, prefix, null, iextras as BaseBundle,
                    multiplexPrefix)
            else if (iextras is Map<*, *>) {

                // Map is copied into a PersistableBundle under the prefix, then filtered
                val ioextras = putValue(logger, prefix, prefix, iextras, PersistableBundle()).getPersistableBundle(prefix)

                ppextras = extractFromIntent(logger, prefix, null, ioextras, multiplexPrefix)
            } else if (iextras != null)
                if (logger != null && logger.isLoggable(Log.WARN)) {
                    val entry = try {
                        logger.entry("__527d712e9d5d83f52e08b4588531cff49d2dca3e60084c22c17c10050e5ae263__%s", iextras)
                    } catch (t: Throwable) {
                        null
                    }
                    if (entry is LogEntry)
                        logger.write(logger.tag(), Log.WARN, entry)
                    else if (entry != null)
                        logger.writeFormatted(logger.tag(), Log.WARN, entry)
                }

            return wrap(logger, prefix, ppextras)
        }

        /**
         * Same as [.putValue] but *does not* use a logger.
         *
         * @param k the key to write into b
         * @param v the value to write into b
         * @param b the [PersistableBundle] to modify
         */
        fun putPlain(k: String?, v: Any?, b: PersistableBundle) {
            // The empty prefix is passed because only nested BaseBundle values use it, and
            // MODE_NONE ignores it.
            Companion.putValue<BaseBundle>(null, "", k, v, b)
        }

    }

}
