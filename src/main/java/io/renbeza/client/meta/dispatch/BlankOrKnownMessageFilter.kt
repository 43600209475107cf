/*
 * Reports true only for a non-blank message containing one of five fixed thread or resume/suspend
 * fragments; null, blank or unmatched text gives false.
 */
package io.renbeza.client.meta.dispatch

private object BlankOrKnownMessageFilter : (String?) -> Boolean {
    fun isBlankOrKnownMessage(s: String?): Boolean {
        if (s == null || s.isBlank())
            return false
        for (str in arrayOf("on the main thread", "from main thread", "original thread", "Already resumed", "Already suspended")) {
            if (s.contains(str))
                return true
        }
        return false
    }

    override fun invoke(s: String?): Boolean = isBlankOrKnownMessage(s)
}
