/*
 * Fetches target apps through the manager's target controller and always reports an outcome to the
 * callback. A FailureException supplies its own failure, and any other throwable becomes a failure
 * through ErrorResult.of, so a throwing fetch still reaches the caller.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.CallerCallback
import io.renbeza.client.ClientUtil
import io.renbeza.client.FailureException
import io.renbeza.client.RenbezaTargetApp

internal class TargetsFetch(
    private val callback: CallerCallback<Set<RenbezaTargetApp>>)
    : (ClientManagerImpl) -> Unit {

    override fun invoke(manager: ClientManagerImpl) {
        val outcome = try {
            ClientUtil.outcomeOf(Set::class.java, manager.targetController.fetch(), null)
        }
        catch (e: FailureException) {
            val failure = e.failure
            ClientUtil.outcomeOf(Set::class.java, null, failure)
        }
        catch (e: Throwable) {
            val failure = ErrorResult.of(e)
            ClientUtil.outcomeOf(Set::class.java, null, failure)
        }
        outcome.runOutcome(callback)
    }
}
