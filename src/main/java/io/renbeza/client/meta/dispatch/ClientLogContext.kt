package io.renbeza.client.meta.dispatch

import android.app.Application
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.AppContext

/** App-context for registry ([registry]), logging with given tag ([tag]) if set. */
internal class ClientLogContext(registry: HandlerRegistry, tag: String?) : AppContext {
    /**
     * Values are read once at construction; later changes to the registry's options are not seen
     * by this context.
     */
    override val application: Application = registry.clientOptions.application
    override val logLevel: Int? = registry.clientOptions.logOptions?.logLevel
    /**
     * A tag gives a child logger of the registry log; without a tag the registry log itself is
     * used.
     */
    override val log: Logger2 = tag?.run { registry.log.child(this) } ?: registry.log
}
