package io.renbeza.client.meta.logging

/**
 * The tag of one log call; passed through to [ClientContext.valuesFor].
 */
interface LogTag
