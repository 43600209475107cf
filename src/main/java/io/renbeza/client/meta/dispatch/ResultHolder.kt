package io.renbeza.client.meta.dispatch

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.Protocol

/**
 * The message a result came with: the reply itself, its posData section and the protocol it was
 * written in; all null for a result made locally (a failure to send).
 */
class ResultHolder(val message: AmountRequest?, val posData: PersistableBundle?, val protocol: Protocol?)
