package io.renbeza.client.meta.logging

import org.json.JSONObject

/**
 * This text as a JSON string literal: in double quotes, with quotes, backslashes and control characters escaped.
 */
fun CharSequence.quote(): String = JSONObject.quote(toString())
