/*
 * Routes each message posted to this looper handler into a coroutine dispatcher, passing the
 * message's callback along with the stored context. Once the handler is disposed, or when a
 * message carries no callback, the handler closes itself instead.
 */
package io.renbeza.client.meta.dispatch

import android.os.Looper
import android.os.Message
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

internal class CoroutineHandler(
    private var context: CoroutineContext?,
    private var dispatcher: CoroutineDispatcher?,
    name: String,
    threadNaming: Boolean
) : LooperHandler2(name, threadNaming) {
    var finished = false

    override fun isFinished() = finished

    override fun isForeignThread() = !disposed && looper != Looper.myLooper()

    override fun dispose(dump: Boolean): Boolean {
        val b = super.dispose(dump)
        if (b) {
            // Clearing both fields sends any later message down the close branch in
            // dispatchMessage.
            context = null
            dispatcher = null
        }
        return b
    }

    override fun dispatchMessage(msg: Message) {
        val runnable = msg.callback
        val context = this.context
        val dispatcher = this.dispatcher
        if (runnable != null && context != null && dispatcher != null) {
            try {
                dispatcher.dispatch(context, runnable)
            } catch (t: Exception) {
                log?.log(6, t, "Coroutine handler dispatch exception: %s", this)
                RunnableUtil.run(runnable)
                close()
            }
        } else {
            close()
        }
    }
}
