package io.renbeza.client.meta

/**
 * One recorded wait or exec of a POS callback; ordered by callback id, then start time.
 */
interface CallbackStat : Comparable<CallbackStat> {

    val id: Int

    /** When the wait or exec started (epoch milliseconds). */
    val start: Long

    val name: String

    /** Milliseconds taken. */
    val time: Long

    val throwable: Throwable?

    /** Over the limit, failed or run on an unexpected thread. */
    val warn: Boolean

    /**
     * Sorting by id first groups each callback's records together in start order. Records with
     * equal id and start compare as 0.
     */
    override fun compareTo(other: CallbackStat): Int = compareValuesBy(this, other, { it.id }, { it.start })
}

/**
 * The totals of the recorded calls of one kind ("wait", "exec", "resp"); the per-call records when kept.
 */
interface CallbackStats : Iterable<CallbackStat> {

    val name: String

    val limit: Long

    val requestId: String

    val count: Int

    val min: Long

    val max: Long

    val sum: Long

    val avg: Double

    val warn: Int

    val threads: Set<Long>

    operator fun get(callbackId: Int): List<CallbackStat>
}

/**
 * The ids of the POS callbacks the client dispatches: 5 targets, 10 onRequest, 20 connect, 30 onDispose,
 * 100 onSuccess, 110 onFailure, 300 the client's onRequest, 310 onRequestOptions, 320 onAbort,
 * 330 onProcessing, 335 card data, 345 onMustRemainInBackground, 350 onFinal.
 */
object CallbackIds {

    /**
     * Must match the list in the doc above; contains() accepts only these ids.
     */
    private val ids = setOf(5, 10, 20, 30, 100, 110, 300, 310, 320, 330, 335, 345, 350)

    fun contains(callbackId: Int): Boolean = callbackId in ids
}
