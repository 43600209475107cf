package io.renbeza.client.meta.connector

import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.dispatch.ActionInvocation
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.logging.Logger2

/**
 * Maps action invocations to payloads and handles incoming messages.
 */
internal interface ActionPayloadMapper<A : Action<*>> : BundleCodec, FailureMapper {

    /** Message code of this mapper. */
    val messageCode: Int

    /**
     * Convert the action invocation to a payload.
     */
    fun toPayload(messageId: MessageId?, requestId: RequestId?, options: RequestOptionsImpl, info: ActionInvocation<A>, data: Any? = null, protocol: Protocol): PersistableBundle

    /**
     * Handle an incoming message.
     */
    @Throws(Exception::class)
    fun handle(messageId: MessageId?, requestId: RequestId?, action: A, data: PersistableBundle?,
               failure: FailureImpl?, posData: PersistableBundle?, protocol: Protocol): Any?

    override val log: Logger2?

}
