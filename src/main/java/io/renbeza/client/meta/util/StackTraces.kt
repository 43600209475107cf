package io.renbeza.client.meta.util

/**
 * Inserts [frame] into this throwable's stack trace just above its first frame whose class is not
 * in one of [frameworkPackages] (at the end when all are), and returns this throwable.
 */
fun <T : Throwable> T.find(frame: StackTraceElement, frameworkPackages: Array<String>): T {
    val trace = stackTrace
    // The trailing dot matches whole packages, so "a.b" does not match a class in "a.bc".
    val first = trace.indexOfFirst { element -> frameworkPackages.none { element.className.startsWith("$it.") } }
    val at = if (first < 0) trace.size else first
    stackTrace = (trace.take(at) + frame + trace.drop(at)).toTypedArray()
    return this
}
