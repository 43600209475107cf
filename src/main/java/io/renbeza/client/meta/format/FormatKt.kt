/*
 * Holds shared punctuation constants, checks of a locale's text direction, a scan for '@' format
 * markers, and helpers that edit a Group's template list. The direction check looks only at the
 * first character of the locale's display name in that same locale.
 */
@file:JvmName("ReceiptApiKt")
@file:JvmMultifileClass

package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.Node
import java.util.Locale

const val COLON: Char = ':'
const val OPEN_BRACKET: Char = '['
const val CLOSE_BRACKET: Char = ']'
const val COMMA: Char = ','
const val OPEN_BRACE: Char = '{'
const val CLOSE_BRACE: Char = '}'
const val OPEN_ANGLE: Char = '<'
const val CLOSE_ANGLE: Char = '>'
const val EQUALS_SIGN: Char = '='
const val HASH: Char = '#'

/**
 * A null locale counts as left-to-right, because isRtlLocale returns false for null.
 */
fun isLtrLocale(locale: Locale?): Boolean = !isRtlLocale(locale)

// Replaces a node in the group's template list in place
internal fun Group.replaceTemplate(old: Node, replacement: Node) {
    // Only the first occurrence of old is replaced. old must be in the list, because indexOf
    // returns -1 when it is missing.
    templates().let { it.set(it.indexOf(old), replacement) }
}

internal fun Group.addTemplate(template: Node) = templates().add(template);

// True if the text contains '@' directly followed by '[', '(', '{' or '<'
internal fun String.hasFormatMarker(): Boolean {
    var index = 0
    while (index < length) {
        val next = index + 1
        if (this[index] == '@') {
            // A trailing '@' with nothing after it ends the scan with false.
            if (next == length) {
                return false
            }
            // Skips past the character that follows '@', so that character cannot start a marker.
            // For "@@[" the second '@' is used up as the follower, and the result is false.
            index = next + 1
            when (this[next]) {
                '[', '(', '{', '<' -> return true
            }
            continue
        }
        index = next
    }
    return false
}

internal fun Group.pushTemplate(template: Node) = templates().push(template);

fun isRtlLocale(locale: Locale?): Boolean {
    if (locale == null) {
        return false
    }
    return try {
        // An empty display name makes the index throw; the catch turns that into false.
        val directionality = Character.getDirectionality((locale.getDisplayName(locale))[0]);
        directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    } catch (e: Exception) {
        false;
    }
}
