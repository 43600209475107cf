package io.renbeza.client

import java.io.File

/**
 * Log level and output type of the client's log.
 */
open class LogOptions @JvmOverloads constructor(
    val logLevel: Int,
    val outputType: OutputType<*>? = null,
    val dir: File? = null
)
