/*
 * Checks JsonWriter, CsvOutput and BundleOutput through their chained append calls and build. The
 * JSON output is parsed back with org.json to compare escaped text and skipped keys. The CSV
 * output is compared as a whole string. The bundle is read back with typed getters.
 */
package io.renbeza.client.meta.dispatch

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules every output (JSON, CSV, bundle) of the SDK's values rests on. */
@RunWith(RobolectricTestRunner::class)
class OutputBuildersTest {

    @Test
    fun jsonEscapesTextAndLeavesOutSkippedValues() {
        // Contains a quote, a backslash, a newline and a tab, so the round trip through JSONObject
        // shows that each of them is escaped.
        val text = "say \"hi\"\\\nbye\t"
        // ifNull = false drops a null and, here, an empty list. appendIf drops a value whose
        // predicate is false. A bare null is written as JSON null.
        val json = JsonWriter()
            .append("text", text)
            .append("none", null, ifNull = false)
            .append("empty", emptyList<String>(), ifNull = false)
            .appendIf("rejected", 1) { false }
            .append("missing", null)
            .append("count", 3)
            .build()
        val parsed = JSONObject(json)
        assertEquals(text, parsed.getString("text"))
        assertFalse(parsed.has("none") || parsed.has("empty") || parsed.has("rejected"))
        assertTrue(parsed.isNull("missing"))
        assertEquals(3, parsed.getInt("count"))
        // With every value dropped, the builder still produces a valid empty object.
        assertEquals("{}", JsonWriter().appendIf("rejected", 1) { false }.build())
    }

    @Test
    fun csvQuotesEachValueOnOneLineUnderItsHeader() {
        // Index 0 begins with a newline, a sep=, line and the header a,b. Each value is quoted,
        // with inner quotes doubled and the embedded newline turned into a space so the row stays
        // on one line. c is left out of both the header and the row.
        val csv = CsvOutput(index = 0).append("a", "x \"y\"\nz").append("b", 2).append("c", null, ifNull = false).build()
        assertEquals("\nsep=,\na,b\n\"x \"\"y\"\" z\",\"2\"", csv)
        // later items of a list write data rows only
        assertEquals("\"1\"", CsvOutput(index = 1).append("a", 1).build())
    }

    @Test
    fun bundleKeepsTypesAndEachBuilderBuildsOnce() {
        // Values keep their types: 5L reads back with getLong and true with getBoolean.
        val builder = BundleOutput().append("s", "v").append("n", 5L).append("flag", true).append("skip", null, ifNull = false)
        val bundle = builder.build()
        assertEquals("v", bundle.getString("s"))
        assertEquals(5L, bundle.getLong("n"))
        assertTrue(bundle.getBoolean("flag"))
        assertFalse(bundle.containsKey("skip"))
        // A second build on the same builder throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { builder.build() }
    }
}
