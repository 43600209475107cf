/*
 * Checks Localiser's formatting against the JDK's own DateFormat output for the same locale and
 * style, checks that the patterns found for a non-default time zone match those of the default
 * zone, and checks that exchange-rate text shows currency codes only for one style value.
 */
package io.renbeza.client.meta.format

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.DateFormat
import java.util.Currency
import java.util.Locale
import java.util.TimeZone

class LocaliserRulesTest {

    @Test
    fun aStyleGivesTheDateForADateAndTheTimeForATime() {
        val localiser = Localiser(LocaliserOptions(Locale.UK))
        // Expected text comes from the JDK formatter for the epoch instant, so the test holds in
        // any default zone.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK).format(0L), localiser.date(0L, DateFormat.SHORT))
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT, Locale.UK).format(0L), localiser.time(0L, DateFormat.SHORT))
    }

    @Test
    fun patternFieldsAreFoundInAZoneOtherThanTheDefault() {
        // far enough ahead of the default zone that the reference time falls on another day
        val zone = TimeZone.getTimeZone(if (TimeZone.getDefault().rawOffset < 0) "Asia/Tokyo" else "Pacific/Kiritimati")
        // A pattern found with an explicit zone must equal the one found with the default zone.
        assertEquals(Localiser.forTime(Locale.UK, DateFormat.SHORT), Localiser.forTime(Locale.UK, DateFormat.SHORT, zone))
        assertEquals(Localiser.forDate(Locale.UK, DateFormat.SHORT), Localiser.forDate(Locale.UK, DateFormat.SHORT, zone))
    }

    @Test
    fun anExchangeRateNamesItsCurrenciesOnlyWhenTheStyleShowsThem() {
        val localiser = Localiser(LocaliserOptions(Locale.UK))
        val eur = Currency.getInstance("EUR")
        val dkk = Currency.getInstance("DKK")
        // Style 1 puts the ISO codes beside both sides of the rate, while style 0 leaves the bare
        // numbers.
        assertEquals("1 EUR = 7.45 DKK", localiser.formatExchangeRateStyle(eur, dkk, 7.45, 1))
        assertEquals("1 = 7.45", localiser.formatExchangeRateStyle(eur, dkk, 7.45, 0))
    }
}
