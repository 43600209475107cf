/*
 * Checks receipt templates. A ReceiptLayout written with toBytes and read back by TemplateParser
 * keeps its width, blocks, rows and labels, and it prints the same receipt through ReceiptPrinter.
 * ReceiptLayoutCache parses each template's bytes only once. Malformed text raises
 * TemplateException. Printed rows are padded and wrapped to the layout width, and a row that
 * cannot fit fails.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.bundle.ReceiptLayoutCache
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.text.TextFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class ReceiptTemplateRulesTest {

    @Test
    fun aLayoutWrittenByReceiptLayoutParsesBackToTheSameBlocksAndFields() {
        val layout = ReceiptLayout.processorRows
        // toBytes may return null; the !! turns that into a failure of the test.
        val parsed = TemplateParser().parse(layout.toBytes()!!)
        assertEquals(layout.minWidth, parsed.minWidth)
        assertEquals(layout.blocks(), parsed.blocks())
        assertEquals(layout.rows.map { it.block }, parsed.rows.map { it.block })
        assertEquals(layout.allLabels.map { it.key to it.isLabel }, parsed.allLabels.map { it.key to it.isLabel })

        // its conditions and text traits read back too: both print the same receipt
        val fields = LocalisedFields(Locale.UK, TxStatus.COMPLETED)
        // Each value is put with FieldFormat.INCLUDE so that it prints. The 16-digit PAN prints as
        // twelve stars followed by its last four digits.
        mapOf("PROCESSOR" to "WORLDPAY", "PARTIAL_PAN" to "4571000011112222", "STAN" to "42", "AMOUNT" to "12.34", "TYPE" to "PURCHASE")
            .forEach { (field, value) -> fields.put(field, value, FieldFormat.INCLUDE) }
        val printed = ReceiptPrinter(TextFormatter(), layout, fields).print()
        assertTrue(printed, printed.contains("************2222"))
        // The parsed layout prints exactly the same text as the original, so conditions and text
        // traits survive the bytes.
        assertEquals(printed, ReceiptPrinter(TextFormatter(), parsed, fields).print())
    }

    @Test
    fun theLayoutCacheParsesTheBytesOfATemplateOnceAndKeepsNoLayoutForATemplateSentWithout() {
        val cache = ReceiptLayoutCache(null)
        val nets = createTemplateId("NETS")
        var reads = 0
        // Counts calls to the byte source so the test can see how often the cache reads it.
        val bytes = { reads++; ReceiptLayout.short.toBytes() }
        assertEquals(ReceiptLayout.short.blocks(), cache.layout(nets, bytes).blocks())
        assertEquals(ReceiptLayout.short.blocks(), cache.layout(nets, bytes).blocks())
        // The second lookup for the same id reuses the parsed layout, so the bytes were read only
        // once.
        assertEquals(1, reads)

        val other = createTemplateId("OTHER")
        // A template sent without bytes gives an empty layout that is not kept; the next lookup
        // with bytes parses them.
        assertTrue(cache.layout(other) { null }.rows.isEmpty())
        assertEquals(ReceiptLayout.short.blocks(), cache.layout(other, bytes).blocks())
    }

    @Test
    fun aMalformedLayoutRaisesATemplateException() {
        for (text in listOf("24\n@{AMOUNT", "24\n@{AMOUNT:total}", "24\n@[A]@[B]@{AMOUNT}", "24\n@<#(open>", "24\n@(@{A}")) {
            assertThrows(text, TemplateException::class.java) { fromText(text) }
        }
    }

    @Test
    fun textIsPaddedAndWrappedToTheLayoutWidthAndARowThatCannotFitFails() {
        // The header after :: sets the locale and minWidth 24. NAME is centred, NOTE wraps, and
        // the STAN row puts the field's name and its right-aligned value on one line.
        val layout = TemplateParser().parse("::locale=da-DK|minWidth=24\n@{NAME|centre}\n@{NOTE}\n@{STAN:name}@<:>@{STAN|right}")
        val fields = LocalisedFields(Locale.UK, TxStatus.COMPLETED)
            .put("NAME", "Shop", FieldFormat.INCLUDE)
            .put("NOTE", "Thank you for shopping with us today", FieldFormat.INCLUDE)
            .put("STAN", "000042", FieldFormat.INCLUDE)
        val lines = ReceiptPrinter(TextFormatter(), layout, fields).print().lines().filter { it.isNotEmpty() }
        assertEquals(Locale.forLanguageTag("da-DK"), layout.locale)
        // Every line is 24 wide. Shop gets 10 spaces on each side. The note breaks after shopping,
        // because adding " with" would reach 27. STAN: plus 000042 uses 11 columns, leaving 13
        // spaces between them.
        assertEquals(listOf(
            "          Shop          ",
            "Thank you for shopping  ",
            "with us today           ",
            "STAN:             000042"), lines)

        // The new 25-character name plus the 6-character value cannot fit in 24 columns, so
        // printing throws FormatException.
        fields.setName("STAN", "System trace audit number")
        assertThrows(FormatException::class.java) { ReceiptPrinter(TextFormatter(), layout, fields).print() }
    }
}
