/*
 * Exposes a request to the app: its identity, action, options, timing and state, with process and
 * abort to act on it.
 */
package io.renbeza.client

/**
 * A request made for an action, as seen by the app.
 */
interface Request : Output, Chunkable {

    val id: String

    val requestCode: Long?

    val action: Action<*>

    fun <R, T : Action<R>> action(): T

    val manager: Manager<*>

    val capabilities: Capabilities

    val options: RequestOptions

    fun <T : RequestOptions> options(): T

    /**
     * RequestState.final is true for NOT_PROCESSED, SUCCEEDED, FAILED and ABORTED; COMPLETED
     * counts as complete but is not final.
     */
    val state: RequestState

    val created: Long

    val updated: Long

    val processed: Long?

    val duration: Long?

    var abortAttempted: Long?

    val aborted: RequestHandlerOnAbort.Aborted?

    val readOnly: Boolean

    val submitted: Boolean?

    val disposed: Boolean

    val dispatchingCallback: Int?

    val mustRemainInBackground: Boolean

    val transactionRequestId: String?

    val log: Logger

    fun process(): Boolean

    /**
     * By default the abort is quick, with no reason and no extra callback.
     */
    fun abort(detailedCode: Int, reason: String? = null, quick: Boolean = true, onAbort: RequestHandlerOnAbort? = null): Boolean
}
