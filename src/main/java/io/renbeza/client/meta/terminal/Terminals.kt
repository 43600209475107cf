package io.renbeza.client.meta.terminal

import io.renbeza.client.ClientCompatibility
import io.renbeza.client.meta.model.ConfiguredTerminal

/** Whether the terminal can be configured only in part (or not at all) from this client. */
internal fun isRestricted(terminal: ConfiguredTerminal): Boolean = terminal.configurability != ClientCompatibility.FULL
