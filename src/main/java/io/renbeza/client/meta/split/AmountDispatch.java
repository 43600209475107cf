/*
 * Divides the amount by id through Amount.div and hands the request and that quotient to the
 * callback.
 */
package io.renbeza.client.meta.split;

import io.renbeza.client.Action;
import io.renbeza.client.Request;
import io.renbeza.client.domain.Amount;

public final class AmountDispatch {
   public static void splitAndInvoke(int id, Amount amount, Action.Callback callback, Request request) {
      callback.invoke(request, amount.div(id));
   }

}
