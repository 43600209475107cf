/*
 * Checks receipt layout conditions and block naming. NotBlank, Matches and NotMatches test a group
 * against a field lookup function. The processorRows and customShort layouts are compared by the
 * block names of their rows.
 */
package io.renbeza.client.meta.receipt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutRulesTest {

    @Test
    fun notBlankHidesAGroupWhoseFieldsAreAllBlankAndMatchesOrPicksOneOfTwoAmountLines() {
        // The group counts as blank when every field is blank or missing. A ZIP of one space with
        // no city hides it, while a city alone shows it.
        val zipCity = group(field("STORE_ZIP"), literal(' '), field("STORE_CITY"), NotBlank)
        assertFalse(NotBlank.test(zipCity, mapOf("STORE_ZIP" to " ")::get))
        assertTrue(NotBlank.test(zipCity, mapOf("STORE_CITY" to "Aarhus")::get))

        // OR mode over two fields. For each value map exactly one of Matches and NotMatches holds,
        // so exactly one of the two amount lines is printed.
        val extra = Matches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA")
        val noExtra = NotMatches("\\d", Condition.Mode.OR, "AMOUNT_SURCHARGE", "AMOUNT_EXTRA")
        for (values in listOf(mapOf("AMOUNT_EXTRA" to "1,50"), mapOf("AMOUNT_SURCHARGE" to ""))) {
            assertTrue(extra.test(zipCity, values::get) != noExtra.test(zipCity, values::get))
        }
    }

    @Test
    fun rowsKeepTheirOwnBlockAlsoInLayoutsBuiltFromThemAndBlockFieldsTakeTheBlockName() {
        val base = ReceiptLayout.processorRows
        val derived = ReceiptLayout.customShort
        // The layout derived from processorRows keeps each row's own block name.
        assertEquals(base.rows.map { it.block?.name }, derived.rows.map { it.block?.name })
        assertEquals(listOf("S", "A", "A_DCC", "B", "B_DCC"), derived.rows.mapNotNull { it.block?.name }.distinct())
        // conditional wraps the transaction block in a negated GIROCARD requirement, which renders
        // as :!GIROCARD inside the block marker.
        val noGirocard = base.blocks(conditional(ReceiptLayout.transactionBlock, requires("GIROCARD", true)))
        assertEquals(listOf("@[A:!GIROCARD]@{CARD_NAME}"), noGirocard.map { it.render()!!.substringBefore("@(") })
        // Block fields are named BLOCK_ followed by the block name.
        assertTrue(base.blockNames.containsAll(listOf("BLOCK_S", "BLOCK_B")))
    }

}
