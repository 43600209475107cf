/*
 * Records the given ExecRecord in the request's exec stats, then returns the request's
 * pending-codes deque without adding anything to it.
 */
package io.renbeza.client.meta.dispatch;

import java.util.concurrent.ConcurrentLinkedDeque;

public final class Queues {
   public static ConcurrentLinkedDeque enqueue(ManagedRequest request, ExecRecord stat) {
      request.getExecStats().record(stat);
      return request.getPendingCodes();
   }

}
