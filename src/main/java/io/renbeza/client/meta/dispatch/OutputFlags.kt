/*
 * Declares shared constants: a field length cap, a column cap and three format codes.
 */
package io.renbeza.client.meta.dispatch

const val MAX_FIELD_LENGTH = 256
const val MAX_COLUMNS = 16
const val FORMAT_PLAIN = 0
const val FORMAT_QUOTED = 1
const val FORMAT_MIXED = 2
