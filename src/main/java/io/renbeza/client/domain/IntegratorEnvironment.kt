/*
 * Models the environment of the app that integrates the client as a description plus an optional
 * app id. Each subclass uses ifNotAvailable to fill in a default description when none is given.
 * The Kotlin and Java constructors without an app id pass the HardwareAppId companion, whose
 * toString makes the app id "androidId". Instances compare by runtime class, app id and
 * description, ignoring case.
 */
package io.renbeza.client.domain

import io.renbeza.client.ifNotAvailable
import java.util.Locale
import java.util.Objects

abstract class IntegratorEnvironment private constructor(
    val description: String,
    appId: Any?) {

    /**
     * Any value is turned into a string and trimmed, and a blank result becomes null, so " abc "
     * gives "abc" and "  " gives null.
     */
    val appId: String? = appId?.toString()?.takeUnless { it.trim().isBlank() }?.trim()

    class KotlinEnvironment(
        description: String? = null,
        appId: Any?
    ) : IntegratorEnvironment(
        description = ifNotAvailable(description) { "Kotlin" },
        appId = appId) {

        constructor(description: String? = null) : this(description, HardwareAppId)
    }

    class JavaEnvironment(
        description: String?,
        appId: Any?
    ) : IntegratorEnvironment(
        description = ifNotAvailable(description) { "Java" },
        appId = appId) {

        @JvmOverloads constructor(description: String? = null) : this(description, HardwareAppId)
    }

    class XamarinEnvironment internal constructor(description: String?, appId: Any?)
        : IntegratorEnvironment(
            description = ifNotAvailable(description) { "Xamarin" },
            appId = appId)

    class MauiEnvironment internal constructor(description: String?, appId: Any?)
        : IntegratorEnvironment(
            description = ifNotAvailable(description) { "Maui" },
            appId = appId)

    /**
     * The environment of an integrator found by target discovery, e.g. one whose app id was resolved.
     */
    class DiscoveryEnvironment internal constructor(description: String, appId: Any?)
        : IntegratorEnvironment(
            description = description,
            appId = appId)

    /**
     * The class check keeps a KotlinEnvironment and a JavaEnvironment with the same values
     * unequal.
     */
    override fun equals(other: Any?) =
        other != null
        && javaClass == other.javaClass
        && other is IntegratorEnvironment
        && appId == other.appId && description.equals(other.description, true)

    /**
     * Lowercasing the description gives "Kotlin" and "kotlin", which equals treats as the same,
     * one hash.
     */
    override fun hashCode() =
        Objects.hash(
            javaClass,
            appId,
            description.lowercase(Locale.US))

    override fun toString() =
        if (appId.isNullOrBlank()) description else "$appId $description"

    companion object HardwareAppId {

        const val BUILD_NUMBER = "buildNumber"

        const val ANDROID_ID = "androidId"

        override fun toString() = ANDROID_ID

    }

}
