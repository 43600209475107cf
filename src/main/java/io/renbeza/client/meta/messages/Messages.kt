package io.renbeza.client.meta.messages

import android.os.Message
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.messageIdOf as idOfCode

/** The id of a framed message (see [io.renbeza.client.meta.bridge.Config]). */
fun messageIdOf(message: Message): MessageId = idOfCode(message.what)

/** A framed message for the log: its id, sequence and status. */
fun describeMessage(message: Message): String = "${messageIdOf(message)}#${message.arg1}/${message.arg2}"
