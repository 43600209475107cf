/*
 * Decides, when a deferred result callback fires, whether the saved callback arguments can be
 * dispatched now. A disposed request does nothing and returns true. A result marked not ready
 * while the system is also not ready is logged at level 2 and returns false. Every other case is
 * logged at level 4 and passes the three saved arguments to the dispatcher's dispatchCallback.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.logging.LogEntry

internal class DelayedResultHandler<T : Any, U : Any>(
        private val request:PendingRequest<T>,
        private val dispatcher:RequestDispatcher<*>,
        private val arg1:Any?,
        private val arg2:Any?,
        private val arg3:Any?,
        private val describer:ResultDescriber<U>
) : (Boolean?, Boolean, Boolean) -> Boolean {
    /**
     * Returns false only in the not-ready case. A null resultReady is not treated as false, so it
     * falls through to dispatch.
     */
    override fun invoke(resultReady: Boolean?, systemReady: Boolean, original:Boolean):Boolean {
        var result = true
        if(request.disposed){
            return result
        } else if(resultReady == false && !systemReady){
            dispatcher.log?.also {
                if (it.isLoggable(2)) {
                    val entry = try{
                        // Formatting errors are swallowed so logging cannot stop the decision. The
                        // entry is then null and nothing is logged.
                        it.format("Delayed result not ready: '%s' -> %s: %s", describer.describe(resultReady), request, dispatcher)
                    } catch(ignored:Throwable){
                        null
                    }
                    if(entry is LogEntry){
                        it.log(it.tag(),2,entry)
                    } else if(entry != null){
                        it.logFormatted(it.tag(),2,entry)
                    }
                }
            }
            result = false
        } else {
            dispatcher.log?.also {
                if (it.isLoggable(4)) {
                    val entry = try{
                        // "forced" means systemReady overrode the readiness flag. For example,
                        // resultReady=false with systemReady=true is logged as forced, while
                        // systemReady=false with resultReady=true is logged as ready.
                        val state = if(systemReady) "forced" else "ready"
                        it.format("Delayed result %s: '%s' -> %s: %s", state, describer.describe(resultReady), request, dispatcher)
                    } catch(ignored:Throwable){
                        null
                    }
                    if(entry is LogEntry){
                        it.log(it.tag(),4,entry)
                    } else if(entry != null){
                        it.logFormatted(it.tag(),4,entry)
                    }
                }
            }
            // The client-resumed flag is read at dispatch time, not when this handler was built.
            dispatcher.dispatchCallback(
                request,
                arg1,
                arg2,
                arg3,
                request.isClientResumed()
            )
        }
        return result
    }

}
