/*
 * Fixes which RequestState values carry each flag by filtering all values. Final covers
 * NOT_PROCESSED, SUCCEEDED, FAILED and ABORTED. Complete is final plus COMPLETED. Failure is
 * FAILED and ABORTED, and only PROCESSING is processing. A new state must be placed in these sets.
 */
package io.renbeza.client

import org.junit.Assert.assertEquals
import org.junit.Test

class RequestStateRulesTest {

    /**
     * Collecting into sets makes the assertions independent of the enum's declaration order.
     */
    private fun states(predicate: (RequestState) -> Boolean) = RequestState.values().filter(predicate).toSet()

    @Test
    fun finalStatesAreTheEndsOfARequest() {
        assertEquals(setOf(RequestState.NOT_PROCESSED, RequestState.SUCCEEDED, RequestState.FAILED, RequestState.ABORTED), states { it.final })
    }

    @Test
    fun aCompletedRequestIsCompleteButNotFinal() {
        assertEquals(states { it.final } + RequestState.COMPLETED, states { it.complete })
    }

    @Test
    fun failedAndAbortedRequestsCountAsFailures() {
        assertEquals(setOf(RequestState.FAILED, RequestState.ABORTED), states { it.failure })
        assertEquals(setOf(RequestState.PROCESSING), states { it.processing })
    }
}
