/*
 * Strips a leading FIELD_ or VAR_ prefix, matched regardless of case, from a name; other names
 * pass through unchanged.
 */
@file:JvmName("ReceiptApiKt")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

fun String.normalize(): String {
    return if (this.startsWith("FIELD_", ignoreCase = true)) {
        this.drop(6)
    } else if (this.startsWith("VAR_", ignoreCase = true)) {
        this.drop(4)
    } else this;
}
