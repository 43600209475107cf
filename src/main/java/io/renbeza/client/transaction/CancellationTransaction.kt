/*
 * Keeps the deprecated name working: the interface only extends CancelTransaction, and its `call`
 * forwards every argument unchanged and in the same order, so both entry points behave alike.
 */
package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.CallerCallback
import io.renbeza.client.Privileges
import io.renbeza.client.domain.Transaction
import io.renbeza.client.meta.Require

import java.util.Locale

import kotlin.jvm.JvmStatic

/**
 * A service that can cancel an active [transaction][Transaction].
 */
@Deprecated(message = "As of 1.6.1, use CancelTransaction", replaceWith = ReplaceWith("CancelTransaction"))
@Suppress("DEPRECATION", "unused")
interface CancellationTransaction : CancelTransaction {


  /** @see [CancelTransaction.Caller] */
  @Deprecated(message = "As of 1.6.1, use CancelTransaction.Caller", replaceWith = ReplaceWith("CancelTransaction.Caller"))
  companion object Caller : Action.Caller {

    /**
     * Declares the same privilege and defaults as `CancelTransaction.call`; the parameter order
     * must match, since arguments are passed by position.
     */
    @Require(privileges = [Privileges.CANCELLATION])
    @JvmStatic @JvmOverloads fun call(manager: TransactionManager, requestId: String? = null, locale: Locale? = null, process: Action.Caller.Process = Action.Caller.Process.BLOCKING_UNTIL_REQUEST_WITH_PROCESS, requestCode: Long? = null, callback: CallerCallback<Transaction>) =
      CancelTransaction.call(manager, requestId, locale, process, requestCode, callback)

  }


}
