package io.renbeza.client.meta.settings

import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp

/**
 * The payment apps a client may connect to, in the order they are tried, and the target asked for.
 */
class TargetSettings(val target: RenbezaTarget, val apps: List<RenbezaTargetApp>) {
    /**
     * The target's text is followed directly by the list's bracketed text, with no separator.
     */
    override fun toString(): String = "$target$apps"
}
