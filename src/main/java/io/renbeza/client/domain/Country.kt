package io.renbeza.client.domain

/** Checks if [Character.isDigit] is true for all code points in this [CharSequence]. */
fun CharSequence.digitsOnly(): Boolean {
    var i = 0
    while (i < length) {
        val cp = Character.codePointAt(this, i)
        if (!Character.isDigit(cp)) return false
        // Advances by whole code points so a surrogate pair is tested once; an empty sequence
        // returns true.
        i += Character.charCount(cp)
    }
    return true
}
