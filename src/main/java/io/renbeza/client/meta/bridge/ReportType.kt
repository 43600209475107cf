package io.renbeza.client.meta.bridge

/** What a chunked report holds: the items, or their totals only. */
enum class ReportType {
    DETAILED, SUMMARY
}

/** Scheme of a request id: the side that made it. */
typealias Scheme = io.renbeza.client.Entity
