/*
 * Looks up localized strings and text-id names, caching one Resources object per Locale behind
 * weak references. getTrimmedString builds a configuration context for the locale, using English
 * when none is given, then reads the string and trims it.
 */
package io.renbeza.client.meta.dispatch

import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import io.renbeza.client.LocalisedTextIds
import io.renbeza.client.meta.util.ConstantRegistry
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object LocaleResources {
    val textIds = ConstantRegistry<Int>(Int::class.javaObjectType, null, LocalisedTextIds)
    val resourceCache = ConcurrentHashMap<Locale, WeakReference<Resources>>()

    /**
     * Falls back to the id's own text, so an unknown 42 gives "42" and a null id gives "null".
     */
    fun getText(id: Int?, qualify: Boolean = false): String =
            textIds.describe(id, qualify) ?: "$id"

    fun getTrimmedString(app: Application, locale: Locale?, id: Int): String =
            getLocalizedResources(app, locale ?: Locale.ENGLISH).getString(id).trim()

    override fun toString(): String =
            resourceCache.keys.toString()

    fun getLocalizedResources(app: Application, locale: Locale): Resources =

            getOrCacheResources(resourceCache, locale) {
                app.createConfigurationContext(createConfiguration(app, locale)).resources
            }

    /**
     * Copies the app's current configuration, so the locale is the only thing that differs.
     */
    fun createConfiguration(app: Application, locale: Locale): Configuration =
            Configuration(app.resources.configuration).apply { this.setLocale(locale) }

    // Cached resources are only weakly held, so they are rebuilt once collected.
    inline fun getOrCacheResources(
            cache: ConcurrentMap<Locale, WeakReference<Resources>>,
            key: Locale,
            compute: () -> Resources
    ): Resources {
        // Two threads that miss at the same time can both compute, and the last put wins.
        return cache[key]?.get() ?: compute().also { cache[key] = WeakReference(it) }
    }
}
