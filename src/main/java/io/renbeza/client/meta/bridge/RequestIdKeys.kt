package io.renbeza.client.meta.bridge

/** The key a request is stored under: its name. */
val RequestId.key: String get() = name

/** The id as the string the app knows it by. */
val RequestId.value: String get() = name

/**
 * Same string as key and value.
 */
fun RequestId.asString(): String = name

/** The first part of the name, enough to tell requests apart in a log. */
fun RequestId.shortId(): String = name.take(8)

/** The second key a request may be stored under: the name without the chunk part. */
fun fallbackKey(requestId: RequestId?): String? = requestId?.baseName()
