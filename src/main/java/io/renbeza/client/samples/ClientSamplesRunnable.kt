/*
 * When run, this passes its five constructor values unchanged to ClientSamples.runSample. That
 * lets the sample run be queued anywhere a Runnable is accepted.
 */
package io.renbeza.client.samples

import android.os.Handler
import io.renbeza.client.Client
import io.renbeza.client.Logger
import kotlin.jvm.functions.Function5

internal class ClientSamplesRunnable(
    val client: Client,
    val function: Function5<Int, String, Any, String, Handler, Logger>,
    val handler: Handler,
    val otherHandler: Handler,
    val runnable: Runnable
) : Runnable {

    override fun run() {
        ClientSamples.runSample(client, function, handler, otherHandler, runnable)
    }

}
