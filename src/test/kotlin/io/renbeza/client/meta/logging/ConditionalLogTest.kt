/*
 * Checks logIfEnabled on a Logger2 through RecordingLog, which only records what reaches its
 * writers. The block runs only when the level is loggable and the condition holds. A LogEntry
 * result goes to logEntry, any other non-null result goes to log, and a null result or an
 * exception thrown by the block writes nothing. Also checks mergeContext, where a later value for
 * a key replaces an earlier one.
 */
package io.renbeza.client.meta.logging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class ConditionalLogTest {

    /** Records what is written; only levels >= [min] are loggable. */
    private class RecordingLog(val min: Int) : Logger2 {
        val written = mutableListOf<List<Any?>>()
        override val defaultTag = "default"
        /**
         * Throws, so a logIfEnabled call that went through delegate would fail these tests.
         */
        override val delegate: LogDelegate get() = throw UnsupportedOperationException()
        override fun isLoggable(level: Int) = level >= min
        override fun invoke(message: String, vararg args: Any?) = Unit
        override fun invoke(throwable: Throwable?, message: String, vararg args: Any?) = Unit
        /**
         * entry builds the LogEntry without writing anything; logIfEnabled is what hands it to
         * logEntry.
         */
        override fun entry(message: String, vararg args: Any?) = LogEntry(message, args)
        override fun entry(throwable: Throwable?, message: String, vararg args: Any?) = LogEntry(message, args, throwable)
        /**
         * Each writer records its own name, the tag, the level and the message, which is the list
         * the assertions compare.
         */
        override fun logEntry(tag: String, level: Int, entry: LogEntry) { written += listOf("entry", tag, level, entry.message) }
        override fun log(tag: String, level: Int, message: Any?, vararg args: Any?) { written += listOf("log", tag, level, message) }
        override fun log(tag: String, level: Int, throwable: Throwable?, message: Any?, vararg args: Any?) { written += listOf("log", tag, level, message) }
        override fun emit(tag: String, level: Int, message: Any) { written += listOf("emit", tag, level, message) }
    }

    @Test
    fun theBlockRunsOnlyWhenTheLevelIsLoggable() {
        val log = RecordingLog(4)
        var ran = false
        // Level 3 is below min 4, so the block never runs and logIfEnabled still returns the
        // logger itself.
        assertSame(log, log.logIfEnabled(3) { ran = true; "text" })
        assertFalse(ran)
        // Level 4 is loggable, but condition = false still keeps the block from running.
        log.logIfEnabled(4, condition = false) { ran = true; "text" }
        assertFalse(ran)
        assertEquals(emptyList<Any>(), log.written)
    }

    @Test
    fun entriesAndOtherValuesGoToTheirOwnWriters() {
        val log = RecordingLog(2)
        // Without a tag, the record uses defaultTag. The LogEntry result goes to logEntry, not to
        // log.
        log.logIfEnabled(5) { entry("a %s", 1) }
        log.logIfEnabled(6, tag = "t") { "plain" }
        // A null result and a thrown exception add nothing, so written ends up with just two
        // records.
        log.logIfEnabled(6) { null }
        log.logIfEnabled(6) { throw IllegalStateException() }
        assertEquals(listOf(listOf("entry", "default", 5, "a %s"), listOf("log", "t", 6, "plain")), log.written)
    }

    @Test
    fun contextValuesLoggedLastWinOnDuplicateKeys() {
        val scope = object : LogScope {}
        val tag = object : LogTag {}
        // b is 2 in the first context and 3 in the last, so the merged map keeps 3. The scope and
        // tag contribute no keys.
        val merged = contextOf("a" to 1, "b" to 2).mergeContext(scope, tag, contextOf("b" to 3))
        assertEquals(mapOf("a" to 1, "b" to 3), merged)
        // A single-space value for key k gives no context, so the result is null.
        assertEquals(null, "k".singleContext(" "))
    }

}
