/*
 * Declares shared marker characters and the placeholder text used for unavailable values.
 */
@file:JvmName("ReceiptApiKt")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

const val NOT_AVAILABLE: String = "N/A";

const val AT_SIGN: Char = '@';

const val OPEN_PAREN: Char = '(';

const val CLOSE_PAREN: Char = ')';

const val PIPE: Char = '|';
