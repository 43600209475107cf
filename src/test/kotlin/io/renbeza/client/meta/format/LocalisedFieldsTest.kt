/*
 * Checks LocalisedFields: entries are stored by field name, text values are trimmed, and a format
 * marker in the text promotes INCLUDE to INCLUDE_EVAL. Raw long values print as empty until a
 * Localiser is set; after that, TIME and DATE go through its time and date methods.
 */
package io.renbeza.client.meta.format

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class LocalisedFieldsTest {

    @Test
    fun textValuesAreTrimmedAndAFormatMarkerMakesThemEvaluated() {
        val fields = LocalisedFields(Locale.UK, TxStatus.COMPLETED)
        // Stored as FIELD_STORE but read back as STORE, and the name N/A comes back empty.
        fields.putEntry("FIELD_STORE", LocalisedFields.Entry("N/A", "  @[S] shop ", FieldFormat.INCLUDE))
        val entry = fields.getEntry("STORE")!!
        assertEquals("@[S] shop", entry.value)
        assertEquals("", entry.name)
        assertEquals(FieldFormat.INCLUDE_EVAL, entry.getFormat())
        assertEquals("a b", fields.text("a_b"))
    }

    @Test
    fun rawValuesAreLocalisedByFieldNameOnceALocaliserIsSet() {
        val fields = LocalisedFields(Locale.UK, TxStatus.COMPLETED)
        fields.put("TIME", 0L)
        fields.put("DATE", 0L)
        assertEquals("", fields.formatted("TIME"))
        val localiser = Localiser.forLocale(Locale.UK)
        fields.setLocaliser(localiser)
        assertEquals(localiser.time(0L), fields.formatted("TIME"))
        assertEquals(localiser.date(0L), fields.formatted("DATE"))
    }

}
