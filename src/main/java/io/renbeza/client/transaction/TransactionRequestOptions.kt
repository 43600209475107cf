package io.renbeza.client.transaction

import io.renbeza.client.LocalisedTexts
import io.renbeza.client.OutputType
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.Country
import java.util.Locale

/**
 * Transaction request options.
 */
interface TransactionRequestOptions : RequestOptions {

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTexts or extension methods", replaceWith = ReplaceWith("appTexts[id] = text"))
    fun appText(id: Int, text: Int?): TransactionRequestOptions = setAppText(id, text)

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTexts or extension methods", replaceWith = ReplaceWith("appTexts[id, locale] = text"))
    fun appText(id: Int, text: String?, locale: Locale? = cardHolderLocale): TransactionRequestOptions = setAppText(id, text, locale)

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTitles or extension methods", replaceWith = ReplaceWith("appTitles[id] = title"))
    fun appTitle(id: Int, title: Int?): TransactionRequestOptions = setAppTitle(id, title)

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTitles or extension methods", replaceWith = ReplaceWith("appTitles[id, locale] = title"))
    fun appTitle(id: Int, title: String?, locale: Locale? = cardHolderLocale): TransactionRequestOptions = setAppTitle(id, title, locale)

    /**
     * These overloads give Java callers the same three entry points that the default parameters
     * give in Kotlin.
     */
    fun setCardHolderLocale(countryCode: Any) = cardHolderLocale(countryCode)

    fun setCardHolderLocale(countryCode: Any, appLocale: Boolean) = cardHolderLocale(countryCode, appLocale)

    fun setCardHolderLocale(countryCode: Any, appLocale: Boolean, posLocale: Boolean) = cardHolderLocale(countryCode, appLocale, posLocale)

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTexts().set(..)", replaceWith = ReplaceWith("getAppTexts().set(id, text)"))
    fun setAppText(id: Int, text: Int?): TransactionRequestOptions

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTexts().set(..)", replaceWith = ReplaceWith("getAppTexts().set(id, cardHolderLocale, text)"))
    fun setAppText(id: Int, text: String?): TransactionRequestOptions = setAppText(id, text, cardHolderLocale)

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTexts().set(..)", replaceWith = ReplaceWith("getAppTexts().set(id, locale, text)"))
    fun setAppText(id: Int, text: String?, locale: Locale?): TransactionRequestOptions

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTitles().set(..)", replaceWith = ReplaceWith("getAppTitles().set(id, title)"))
    fun setAppTitle(id: Int, title: Int?): TransactionRequestOptions

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTitles().set(..)", replaceWith = ReplaceWith("getAppTitles().set(id, cardHolderLocale, title)"))
    fun setAppTitle(id: Int, title: String?): TransactionRequestOptions = setAppTitle(id, title, cardHolderLocale)

    @Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTitles().set(..)", replaceWith = ReplaceWith("getAppTitles().set(id, locale, title"))
    fun setAppTitle(id: Int, title: String?, locale: Locale?): TransactionRequestOptions

    /**
     * Sets the card holder locale from a [Locale] or a country code, optionally also as app and POS locale.
     */
    fun cardHolderLocale(countryCode: Any, appLocale: Boolean = true, posLocale: Boolean? = null) {
        // A Locale argument is used as is; anything else goes through Country.get, and an unknown
        // country code gives a null locale, which then clears the card holder locale.
        val locale = countryCode as? Locale ?: Country.get(countryCode)?.locale()
        // The card holder locale is always overwritten, even with null, before the app and POS
        // locales are touched.
        cardHolderLocale = locale
        // The app locale follows by default because appLocale defaults to true.
        if (appLocale) this.appLocale = locale
        // The POS locale changes only on an explicit true, since the default null leaves it
        // unchanged.
        if (posLocale == true) this.posLocale = locale
    }

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

    /**
     * A null value here means the option is unset, and the same holds for the other nullable
     * options.
     */
    var applicationIds: Collection<Aid>?

    var amountIsoCodes: Boolean?

    var cardSelection: Boolean?

    @Deprecated(level = DeprecationLevel.ERROR, message = "As of 1.5.0, use TransactionRequestOptions.appTexts", replaceWith = ReplaceWith("appTexts[LocalisedTextIds.TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY]"))
    var appText: String?

    val appTexts: LocalisedTexts

    @Deprecated(level = DeprecationLevel.ERROR, message = "As of 1.5.0, use TransactionRequestOptions.appTitles", replaceWith = ReplaceWith("appTitles[LocalisedTextIds.TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY]"))
    var appTitle: String?

    val appTitles: LocalisedTexts

    var receipt: Tier?

    var cardHolderLocale: Locale?

    var batchType: BatchType?

}
