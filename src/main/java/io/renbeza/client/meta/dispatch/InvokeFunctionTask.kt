/*
 * Binds a two-argument function to fixed arguments so it can run later as a zero-argument task.
 */
package io.renbeza.client.meta.dispatch

internal class InvokeFunctionTask(
        private val function: Function2<Any?, Any?, Unit>,
        private val first: Any?,
        private val second: Any?
) : Function0<Unit> {
    override fun invoke() {
        call()
    }

    private fun call() {
        function(first, second)
    }
}
