/*
 * Builds Failure objects as dynamic proxies whose error comes from a lambda, links them through
 * FailureException and CompletionException, and checks FailureUtil against the resulting chain.
 * rootCause follows the errors down to the deepest failure, or returns null when the start carries
 * no failure. hasFailureCode matches any of the given codes from the given failure downward. A
 * chain whose errors point back at each other must still terminate.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failure
import io.renbeza.client.FailureException
import io.renbeza.client.FailureUtil
import io.renbeza.client.rootCause
import java.lang.reflect.Proxy
import java.util.concurrent.CompletionException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The failure chain that ErrorResult (full version, attachCause, the host error reuse) and the
 * code checks of the managers rest on: a failure leads to the failure carried by its error.
 */
class FailureChainTest {

    /**
     * The handler answers getCode and getError, uses identity for equals and hashCode so that
     * assertSame compares the proxies themselves, and returns null for every other method. The
     * error lambda runs on each getError call, which lets a test assign errors after both failures
     * exist.
     */
    private fun failure(code: Int, error: () -> Throwable? = { null }): Failure =
        Proxy.newProxyInstance(Failure::class.java.classLoader, arrayOf(Failure::class.java)) { proxy, method, args ->
            when (method.name) {
                "getCode" -> code
                "getError" -> error()
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "Failure($code)"
                else -> null
            }
        } as Failure

    // 470 <- 480 <- (wrapped by a CompletionException) 410 <- plain exception
    private val root = failure(410) { IllegalStateException("no failure") }
    /**
     * The CompletionException wrapper checks that the chain is followed through a cause that is
     * not itself a FailureException.
     */
    private val middle = failure(480) { CompletionException(FailureException(null, root)) }
    private val top = failure(470) { FailureException(null, middle) }

    @Test
    fun rootCauseFollowsErrorsThroughWrappingExceptions() {
        // Following the errors from top passes 480 and stops at 410. root's error is a plain
        // IllegalStateException that holds no failure, so 410 is the end.
        assertSame(root, FailureUtil.rootCause(top))
        assertSame(root, FailureUtil.rootCause(FailureException(null, top)))
        // as a CompletableFuture hands it to exceptionally { e -> e.rootCause() }
        assertSame(root, CompletionException(FailureException(null, top)).rootCause())
        // A failure with nothing below it is its own root, while a throwable that holds no failure
        // gives null.
        assertSame(root, FailureUtil.rootCause(root))
        assertNull(FailureUtil.rootCause(IllegalStateException("no failure")))
    }

    @Test
    fun hasFailureCodeLooksThroughTheWholeChain() {
        // Any one of the listed codes is enough: 410 is found at the root. 500 appears nowhere.
        // 470 sits above middle and is not found from middle, so the search only goes downward.
        assertTrue(FailureUtil.hasFailureCode(top, 400, 410))
        assertTrue(FailureUtil.hasFailureCode(FailureException(null, top), 480))
        assertFalse(FailureUtil.hasFailureCode(top, 500))
        assertFalse(FailureUtil.hasFailureCode(middle, 470))
        // A null failure matches no code.
        assertFalse(FailureUtil.hasFailureCode(null, 410))
    }

    @Test
    fun aLoopingChainEnds() {
        var errorOfFirst: Throwable? = null
        var errorOfSecond: Throwable? = null
        // The lambdas read these vars on every call, so the errors can refer to failures created
        // after the lambdas.
        val first = failure(1) { errorOfFirst }
        val second = failure(2) { errorOfSecond }
        errorOfFirst = FailureException(null, second)
        errorOfSecond = FailureException(null, first)
        // first and second point at each other. rootCause stops at second instead of cycling, and
        // hasFailureCode returns false instead of looping.
        assertSame(second, FailureUtil.rootCause(first))
        assertFalse(FailureUtil.hasFailureCode(first, 3))
    }
}
