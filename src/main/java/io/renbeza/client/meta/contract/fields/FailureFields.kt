package io.renbeza.client.meta.contract.fields

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.BundleKey

/**
 * Keys of a failure section.
 */
object FailureFields {
    /**
     * All keys of this section share the "failure." prefix.
     */
    val CODE = BundleKey<Int>("failure.code")
    val DETAILED_CODE = BundleKey<Int>("failure.detailedCode")
    val MESSAGE = BundleKey<String>("failure.message")
    /** A bundle of [io.renbeza.client.meta.contract.fields.request.ResponseFields]. */
    val REQUEST_ID = BundleKey<PersistableBundle>("failure.requestId")
    /** "LOCAL" or "REMOTE", as the sender sees it. */
    val ORIGIN = BundleKey<String>("failure.origin")
    val ID = BundleKey<String>("failure.id")
    /**
     * The detail is a bundle of texts by language tag, which parseErrorInfo reads.
     */
    val DETAIL = BundleKey<PersistableBundle>("failure.detail")
    val STATUS = BundleKey<Int>("failure.status")
    val DURATION = BundleKey<Int>("failure.duration")
    /**
     * The named values are in CallIds. Other values have no name here.
     */
    val CALL_ID = BundleKey<Int>("failure.callId")

    /** The [CALL_ID]s of the app's own abort, reject and retry of a transaction. */
    object CallIds {
        const val ABORT = 1
        const val REJECT = 2
        const val RETRY = 3
    }
}
