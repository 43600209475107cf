/*
 * Names the sections of a request header and the keys inside each one. A section key is a bare
 * string such as "session" whose value is a nested bundle, and the keys of that section reuse the
 * section name as a dotted prefix ("session.id", "session.pid"). A writer fills a section bundle
 * with its keys and then puts that bundle under the section key.
 */
package io.renbeza.client.meta.message.keys

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.BundleKey

/**
 * Sections of the request header and the keys inside each section; the descriptor, config and
 * time keys also serve the connect reply. Each string is defined here once.
 */
object HeaderKeys {

    /**
     * Section names carry no dot, so "time" never equals a dotted key such as TimeKeys.TIME
     * ("time.time").
     */
    val SESSION = BundleKey<PersistableBundle>("session")
    val DESCRIPTOR = BundleKey<PersistableBundle>("descriptor")
    val CLIENT = BundleKey<PersistableBundle>("client")
    val TIME = BundleKey<PersistableBundle>("time")
    val ACTIVITY = BundleKey<PersistableBundle>("activity")
    val REQUEST = BundleKey<PersistableBundle>("request")

    /**
     * PID is an Int, while SESSION_ID is a String.
     */
    object SessionKeys {
        val SESSION_ID = BundleKey<String>("session.id")
        val PID = BundleKey<Int>("session.pid")
    }

    /**
     * MAJOR, MINOR and BUILD are Ints, but PATCH is a String, so it must be put and read as one.
     */
    object DescriptorKeys {
        val VERSION_LABEL = BundleKey<String>("descriptor.versionLabel")
        val APP_ID = BundleKey<String>("descriptor.appId")
        val APP_NAME = BundleKey<String>("descriptor.appName")
        val APP_VERSION = BundleKey<String>("descriptor.appVersion")
        val BUILD_CODE = BundleKey<Int>("descriptor.buildCode")
        val PACKAGE_NAME = BundleKey<String>("descriptor.packageName")
        val SIGNATURE = BundleKey<String>("descriptor.signature")
        val BUILD_TIME = BundleKey<String>("descriptor.buildTime")
        val SDK_NAME = BundleKey<String>("descriptor.sdkName")
        val SDK_VERSION = BundleKey<String>("descriptor.sdkVersion")
        val MAJOR = BundleKey<Int>("descriptor.major")
        val MINOR = BundleKey<Int>("descriptor.minor")
        val PATCH = BundleKey<String>("descriptor.patch")
        val BUILD = BundleKey<Int>("descriptor.build")
        /** "PRODUCTION", "SANDBOX" or "ANY". */
        val TARGET = BundleKey<String>("descriptor.target")
        val ACQUIRER = BundleKey<String>("descriptor.acquirer")
    }

    /**
     * ACCEPTED_IDS and SECRET are IntArrays. TARGET here ("client.target") is a separate entry
     * from DescriptorKeys.TARGET.
     */
    object ClientKeys {
        val INTEGRATOR_ID = BundleKey<String>("client.integratorId")
        val MERCHANT = BundleKey<String>("client.merchant")
        val ACCEPTED_IDS = BundleKey<IntArray>("client.acceptedIds")
        /** "type:description". */
        val ENVIRONMENT = BundleKey<String>("client.environment")
        val TARGET = BundleKey<String>("client.target")
        val SECRET = BundleKey<IntArray>("client.secret")
    }

    /**
     * TIME and OFFSET are Longs, and ZONE is a String.
     */
    object TimeKeys {
        val TIME = BundleKey<Long>("time.time")
        val ZONE = BundleKey<String>("time.zone")
        val OFFSET = BundleKey<Long>("time.offset")
    }

    object ActivityKeys {
        val PACKAGE = BundleKey<String>("activity.package")
        val CLASS_NAME = BundleKey<String>("activity.className")
        val ACTIVITY_PACKAGE = BundleKey<String>("activity.activityPackage")
        val TOKEN = BundleKey<String>("activity.token")
    }

    /**
     * MESSAGE_ID is one Int, unlike the three Ints of Keys.BundleKeys.MessageIdKeys. STARTED,
     * FINISHED and SWITCH_BACK_TIMEOUT are Longs.
     */
    object RequestKeys {
        val REQUEST_ID = BundleKey<String>("request.requestId")
        val MESSAGE_ID = BundleKey<Int>("request.messageId")
        val COUNTER = BundleKey<Int>("request.counter")
        val STARTED = BundleKey<Long>("request.started")
        val FINISHED = BundleKey<Long>("request.finished")
        val PROTOCOL = BundleKey<String>("request.protocol")
        val MERCHANT_ID = BundleKey<String>("request.merchantId")
        val STATE = BundleKey<String>("request.state")
        val KIND = BundleKey<String>("request.kind")
        val REQUEST_TYPE = BundleKey<String>("request.requestType")
        val POS_LOCALE = BundleKey<String>("request.posLocale")
        val APP_LOCALE = BundleKey<String>("request.appLocale")
        val PROCESSING = BundleKey<Boolean>("request.processing")
        val BACKGROUND = BundleKey<Boolean>("request.background")
        val SWITCH_BACK_TIMEOUT = BundleKey<Long>("request.switchBackTimeout")
    }

    /** The session config of a connect or capabilities reply. */
    object ConfigKeys {
        /**
         * There is no section constant with the "config." prefix above. These strings differ from
         * the "configData." keys of Keys.BundleKeys.ConfigKeys.
         */
        val PRIVILEGED = BundleKey<Boolean>("config.privileged")
        val LOCKED = BundleKey<Boolean>("config.locked")
        val PARTNER_ID = BundleKey<String>("config.partnerId")
        val PRIVILEGES = BundleKey<Array<String>>("config.privileges")
        /** Indexed scheme bundles with the count under "s". */
        val CONFIG = BundleKey<PersistableBundle>("config.config")
        /**
         * SCHEME_ID is a single Int next to the indexed scheme bundles under CONFIG.
         */
        val SCHEME_ID = BundleKey<Int>("config.schemeId")
        val TERMINAL = BundleKey<PersistableBundle>("config.terminal")
        val LOCALES = BundleKey<Array<String>>("config.locales")
        val CURRENCIES = BundleKey<Array<String>>("config.currencies")
        val TIPPING = BundleKey<Array<String>>("config.tipping")
        /**
         * "config.acceptedIds" is a separate entry from ClientKeys.ACCEPTED_IDS
         * ("client.acceptedIds").
         */
        val ACCEPTED_IDS = BundleKey<IntArray>("config.acceptedIds")
        val COMPATIBILITY = BundleKey<PersistableBundle>("config.compatibility")
        val MERCHANT = BundleKey<PersistableBundle>("config.merchant")
    }
}
