/*
 * Holds one request's settings, which the app reads and changes before the request is sent;
 * posData(key, value) returns RequestOptions, allowing chained calls.
 */
package io.renbeza.client

import android.content.ComponentName
import android.os.PersistableBundle
import java.util.Locale

/**
 * Options of one request, set by the app before the request is sent.
 */
interface RequestOptions : Output {

    val requestId: String

    /**
     * Both compatibility and supportability use ClientCompatibility, and null leaves them without
     * a level.
     */
    var compatibility: ClientCompatibility?

    var supportability: ClientCompatibility?

    var token: String?

    var appLocale: Locale?

    var posLocale: Locale?

    var switchBackTimeout: Long?

    var resumedDeadline: Long?

    var activityToResume: ComponentName?

    var posData: PersistableBundle?

    @Deprecated("Set by the action: ProcessingAction.processingUpdates")
    var processingUpdates: Boolean?

    @Deprecated("Use posData", ReplaceWith("posData"))
    var appData: PersistableBundle?

    val disposed: Boolean

    fun posData(key: String, value: Any?): RequestOptions
}
