/*
 * Holds the per-request options behind a shared SynchronizedLevel that serves both as monitor and
 * as lock level. Every setter goes through guardedSet. Above a setter's minimum level, the setter
 * only accepts the value already stored and raises a failure for any other value. lock raises the
 * level and can optionally snapshot the options into a fresh instance through copyTo. toOutput
 * sends each output type to one of the string, CSV, bundle or JSON renderers, all of which list
 * the same fields through the companion's outputTo.
 */
package io.renbeza.client.meta.dispatch

import android.content.ComponentName
import android.os.PersistableBundle
import android.util.Log
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.OutputUtil
import io.renbeza.client.RequestOptions
import io.renbeza.client.withOptionsOf
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bundles.DefaultBundleHolder
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.ImmutableOptions
import io.renbeza.client.meta.util.ToStringHelper
import java.util.Locale

internal open class RequestOptionsImpl(
    val id: RequestId,
    private val log: Logger2? = null
) : RequestOptions, StatsOutput, ImmutableOptions {

    override val requestId: String = id.name

    /**
     * Setters synchronize on this object and read its level. Level 2 is treated as disposed.
     */
    val lock = SynchronizedLevel()

    /**
     * Starts as false rather than null, so copyTo always copies it unless it is set to null.
     */
    private var _defaulted: Boolean? = false

    private var _compatibility: ClientCompatibility? = null

    private var _supportability: ClientCompatibility? = null

    private var _activityToResume: ComponentName? = null

    private var _resumedDeadline: Long? = null

    private var _token: String? = null

    var appLocaleBase: Locale? = null

    var appLocaleOverride: Locale? = null

    private var _posLocale: Locale? = null

    private var posDataBuilder: DefaultBundleHolder? = null

    private var _posData: PersistableBundle? = null

    private var _processingUpdates: Boolean? = null

    private var _switchBackTimeout: Long? = null

    var defaulted: Boolean?
        get() = synchronized(lock) { _defaulted }
        set(value) = guardedSet(0, value, _defaulted) { _defaulted = it }

    // The explicitly set app locale, or null when it equals the base locale.
    fun effectiveAppLocale() = if (appLocaleOverride == appLocaleBase) null else appLocaleOverride

    /**
     * The stored value is raised to PARTIAL when it orders below PARTIAL. When locked, though,
     * guardedSet compares the raw argument with the coerced stored value, so passing the uncoerced
     * value again raises a failure.
     */
    override var compatibility: ClientCompatibility?
        get() = synchronized(lock) { _compatibility }
        set(value) = guardedSet(0, value, _compatibility) { _compatibility = it?.coerceAtLeast(ClientCompatibility.PARTIAL) }

    override var supportability: ClientCompatibility?
        get() = synchronized(lock) { _supportability }
        set(value) = guardedSet(0, value, _supportability) { _supportability = it }

    override var token: String?
        get() = synchronized(lock) { _token }
        set(value) = guardedSet(0, value, _token) { _token = it }

    /**
     * Reading falls back to appLocaleBase when no distinct override exists. For example, with base
     * en and override en, the getter returns en. Writing checks against effectiveAppLocale(),
     * which here is null.
     */
    override var appLocale: Locale?
        get() = synchronized(lock) { effectiveAppLocale() ?: appLocaleBase }
        set(value) = guardedSet(1, value, effectiveAppLocale()) { appLocaleOverride = it }

    /**
     * Properties with minLevel 1 (appLocale, posLocale, resumedDeadline, posData) stay writable at
     * level 1. Those with minLevel 0 freeze as soon as the level exceeds 0.
     */
    override var posLocale: Locale?
        get() = synchronized(lock) { _posLocale }
        set(value) = guardedSet(1, value, posLocale) { _posLocale = it }

    override var switchBackTimeout: Long?
        get() = synchronized(lock) { _switchBackTimeout }
        set(value) = guardedSet(0, value, _switchBackTimeout) { _switchBackTimeout = it }

    override var resumedDeadline: Long?
        get() = synchronized(lock) { _resumedDeadline }
        set(value) = guardedSet(1, value, _resumedDeadline) { _resumedDeadline = it }

    override var activityToResume: ComponentName?
        get() = synchronized(lock) { _activityToResume }
        set(value) = guardedSet(0, value, _activityToResume) { _activityToResume = it }

    override var posData: PersistableBundle?
        get() = synchronized(lock) { _posData }
        set(value) = guardedSet(1, value, _posData) {
            // Dropping the cached builder when the bundle object changes makes the next
            // posData(key, value) wrap the new bundle instead of writing into the replaced one.
            if (_posData !== it) posDataBuilder = null
            _posData = it
        }

    override var processingUpdates: Boolean?
        get() = synchronized(lock) { warnDeprecated("processingUpdates", _processingUpdates) }
        set(value) = guardedSet(0, value, _processingUpdates) { warnDeprecated("processingUpdates", it); _processingUpdates = it }

    /**
     * Reads and writes pass through posData, so appData shares its lock level and its builder
     * reset, and only adds the deprecation warning.
     */
    override var appData: PersistableBundle?
        get() = warnDeprecated("appData", posData)
        set(value) {
            warnDeprecated("appData", value)
            posData = value
        }

    // Lock level 2 marks the options as disposed.
    override val disposed: Boolean get() = lock.level == 2

    /**
     * This synchronizes on the instance itself, not on lock, which is the monitor the setters use.
     */
    final override fun immutable() = synchronized(this) { disposed }

    /**
     * The level is set before copying. The copy is built from id alone, so it has no logger and
     * its own separate SynchronizedLevel.
     */
    open fun lock(level: Int, copy: Boolean = false): RequestOptionsImpl {
        lock.level = level
        return if (copy) copyTo(RequestOptionsImpl(id)) else this
    }

    /**
     * Only non-null values are copied, so values already set on the target are kept. The copied
     * values go through the target's guarded setters, so a locked target raises a failure for any
     * differing value. The two locale fields are assigned directly instead.
     */
    open fun copyTo(options: RequestOptionsImpl): RequestOptionsImpl {
        if (activityToResume != null) {
            options.activityToResume = activityToResume
        }
        if (defaulted != null) {
            options.defaulted = defaulted
        }
        if (compatibility != null) {
            options.compatibility = compatibility
        }
        if (supportability != null) {
            options.supportability = supportability
        }
        if (token != null) {
            options.token = token
        }
        if (effectiveAppLocale() != null) {
            options.appLocaleOverride = effectiveAppLocale()
        }
        appLocaleBase?.let { options.appLocaleBase = it }
        if (posLocale != null) {
            options.posLocale = posLocale
        }
        if (switchBackTimeout != null) {
            options.switchBackTimeout = switchBackTimeout
        }
        if (resumedDeadline != null) {
            options.resumedDeadline = resumedDeadline
        }
        if (posData != null) {
            options.posData = posData
        }
        // This is copied even when null, and both reading and writing it can log a deprecation
        // warning.
        options.processingUpdates = processingUpdates
        return options
    }

    open fun toShortString(): String =
        ToStringHelper.toString(this, "RequestOptions", arrayOf(compatibility, supportability, switchBackTimeout))

    open fun toFullString(alternate: Boolean): String =
        if (alternate) {
            toShortString()
        } else {
            ToStringHelper.toString(
                this,
                "RequestOptions", arrayOf(
                    compatibility,
                    supportability,
                    switchBackTimeout,
                    appLocale,
                    activityToResume?.className,
                    posData
                )
            )
        }

    override fun toString() = toFullString(false)

    /**
     * The declared return type is Nothing, so raiseFailureException() must throw (code 310,
     * detailed code 240).
     */
    private fun lockFailure(a: Any?, b: Any?): Nothing {
        FailureImpl(code = 310, detailedCode = 240, message = "request options locked: $a != $b").raiseFailureException()
    }

    /**
     * Because current is passed as both the value and the comparison, a level above 1 skips the
     * write silently and never raises. Otherwise, a missing bundle is created and stored through
     * the posData setter, which clears the builder, and then a fresh DefaultBundleHolder is cached
     * around it.
     */
    override fun posData(key: String, value: Any?): RequestOptionsImpl = apply {
        val current = posData
        guardedSet(1, current, current) { bundle ->
            (bundle ?: PersistableBundle().also { posData = it }).also { target ->
                (posDataBuilder ?: DefaultBundleHolder(target).also {
                    posDataBuilder = it
                }).put(key, value)
            }
        }
    }

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        builder.outputTo(this, alternate, index)

    @Suppress("UNCHECKED_CAST")
    final override fun <T> toOutput(
        type: OutputType<T>,
        alternate: Boolean,
        index: Int?,
        logLevel: Int?,
        tag: String?
    ): T {
        // JSON_OBJECT recursively renders the JSON string with the options of the requested type
        // and then converts it. The unchecked cast at the end relies on each branch producing the
        // T that the type promises.
        val output: Any? = when (OutputUtil.delegate(type)) {
            OutputTypes.STRING -> toFullString(alternate)
            OutputTypes.SHORT_STRING -> toShortString()
            OutputTypes.JSON -> toJson(alternate)
            OutputTypes.JSON_OBJECT -> toJsonObject(toOutput(OutputTypes.JSON.withOptionsOf(type), alternate, index, logLevel, tag))
            OutputTypes.CSV -> toCsv(alternate, index)
            OutputTypes.BUNDLE -> toBundle(alternate)
            else -> type.outputFrom(this, alternate, index, logLevel, tag)
        }
        return output as T
    }

    /**
     * CSV, bundle and JSON all reuse the companion's outputTo, so field order and content stay
     * identical across formats.
     */
    open fun toCsv(alternate: Boolean, index: Int?): String =
        CsvOutput(index = index).outputTo(this, alternate, index).build()

    open fun toBundle(alternate: Boolean): PersistableBundle = BundleOutput().outputTo(this, alternate).build()

    open fun toJson(alternate: Boolean): String = JsonWriter().outputTo(this, alternate).build()

    /**
     * Returns its argument unchanged so getters can wrap their result. Logging happens only for
     * non-null values at WARN level, and any exception thrown while building the entry is
     * swallowed.
     */
    internal inline fun <T> warnDeprecated(key: String, value: T): T {
        val logger = log
        if (logger != null && value != null && logger.isLoggable(Log.WARN)) {
            val entry: Any? = try {
                logger.entry("Request option is deprecated: '%s' = %s", key, value)
            } catch (e: Throwable) {
                null
            }
            if (entry is LogEntry) {
                logger.log(logger.tag, Log.WARN, entry)
            } else if (entry != null) {
                logger.log(logger.tag, Log.WARN, entry)
            }
        }
        return value
    }

    // Applies the value unless locked above minLevel; a locked option only accepts its current value.
    private inline fun <T> guardedSet(minLevel: Int, value: T, current: T?, nestedCallback: (T?) -> Unit) {
        synchronized(lock) {
            if (lock.level > minLevel) {
                if (value != current) {
                    lockFailure(value, current)
                }
            } else {
                nestedCallback(value)
            }
        }
    }

    companion object {
        /**
         * requestId is always appended first. Each value is read through its own getter, and each
         * getter locks separately, so the output is not one atomic snapshot. appLocale reports the
         * base locale when no override exists.
         */
        fun <T> OutputBuilder<T>.outputTo(options: RequestOptionsImpl, alternate: Boolean, index: Int? = null): OutputBuilder<T> = this
            .append("requestId", options.requestId)
            .append("compatibility", options.compatibility, false)
            .append("supportability", options.supportability, false)
            .append("token", options.token, false)
            .append("switchBackTimeout", options.switchBackTimeout, false)
            .append("posData", options.posData, false, alternate)
            .append("posLocale", options.posLocale, false)
            .append("appLocale", options.appLocale, false)
    }
}
