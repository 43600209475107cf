package io.renbeza.client.meta.dispatch

import org.json.JSONObject

/**
 * Parses a JSON output into an object; no output gives null.
 */
internal fun toJsonObject(json: String?): JSONObject? = json?.let { JSONObject(it) }
