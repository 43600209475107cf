package io.renbeza.client.meta.logging

/**
 * Where a log call comes from; passed through to [ClientContext.valuesFor].
 */
interface LogScope
