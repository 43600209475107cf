/*
 * Builds purchase and refund parameters and tipping options by forwarding each argument to the
 * matching factory, and adds destructuring operators and indexed-assignment operators for
 * TransactionRequestOptions. The set operators store a title or text per id, either under an
 * explicit locale, under cardHolderLocale, or without a locale. All functions are top-level, so
 * the JvmName annotation groups them for Java callers under TransactionUtil.
 */
@file:JvmName("TransactionUtil")

package io.renbeza.client.transaction

import io.renbeza.client.Privileges
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.Require
import java.util.Locale

/**
 * Creates tipping options handled by the POS app.
 *
 */
fun tippingOf(variant: TippingVariant, highTip: Double = 100.0, percentages: List<Double>? = null, employeeReference: String? = null): TippingLocalOptions {
    // Forwards every argument unchanged, including the default highTip of 100.0, so this overload
    // and posAppTippingOptionsOf always produce the same result.
    return posAppTippingOptionsOf(variant, highTip, percentages, employeeReference)
}

/**
 * Creates tipping options handled by Renbeza's app.
 *
 */
fun tippingOf(employeeReference: String? = null) : TippingRemoteOptions {
    // This is an alias for renbezaAppTippingOptionsOf.
    return renbezaAppTippingOptionsOf(employeeReference)
}

/**
 * Creates tipping options handled by the POS app.
 *
 */
fun posAppTippingOptionsOf(variant: TippingVariant, highTip: Double = 100.0, percentages: List<Double>? = null, employeeReference: String? = null): TippingLocalOptions {
    // No validation happens here; checking the variant, highTip and percentages is left to
    // Tipping.Factory.of.
    return Tipping.Factory.of(variant, highTip, percentages, employeeReference)
}

/**
 * Creates tipping options handled by Renbeza's app.
 *
 */
fun renbezaAppTippingOptionsOf(employeeReference: String? = null) : TippingRemoteOptions {
    // Remote tipping options carry only the optional employee reference.
    return Tipping.Factory.of(employeeReference)
}

/**
 * Turns off tipping.
 *
 */
fun tippingOff() : TippingOff {
    // Returns whatever Tipping.Factory.off supplies for the disabled case.
    return Tipping.Factory.off()
}

/**
 * @suppress
 *
 */
operator fun TippingVariant.component1() = name

/**
 * @suppress
 *
 */
operator fun TippingVariant.component2() = total

/**
 * @suppress
 *
 */
operator fun TippingVariant.component3() = beforeTap

/**
 * @suppress
 *
 */
operator fun TippingVariant.component4() = unknown


/**
 * @suppress
 *
 */
const val TRANSACTION_FAILURE_CODE_MIN = 1000
/**
 * @suppress
 *
 */
const val TRANSACTION_FAILURE_CODE_MAX = 1999

// Purchase Parameters

/**
 * Purchase parameters.
 *
 */
fun purchaseParametersOf(
    amount: Amount,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    dcc: Boolean? = null,
    surcharge: Boolean? = null,
    tipping: Tipping? = null,
    @Require(privileges = [Privileges.STORE_CARD]) storeCard: StoreCard? = null,
) : PurchaseParameters {
    // The seven arguments are passed positionally, so their order must match
    // PurchaseParameters.of; storeCard is annotated as requiring the STORE_CARD privilege.
    return PurchaseParameters.of(amount, scheme, posReferenceNumber, dcc, surcharge, tipping, storeCard)
}

/**
 * @suppress
 *
 */
operator fun PurchaseParameters.component1() = amount

/**
 * @suppress
 *
 */
operator fun PurchaseParameters.component2() = scheme

/**
 * @suppress
 *
 */
operator fun PurchaseParameters.component3() = posReferenceNumber

/**
 * @suppress
 *
 */
operator fun PurchaseParameters.component4() = dcc.value

/**
 * @suppress
 *
 */
operator fun PurchaseParameters.component5() = surcharge.value

/**
 * @suppress
 *
 */
operator fun PurchaseParameters.component6() = tipping.value

/**
 * @suppress
 *
 */
operator fun PurchaseParameters.component7() = storeCard

// Refund Parameters

/**
 * Refund parameters.
 *
 */
fun refundParametersOf(
    amount: Amount? = null,
    scheme: Scheme? = null,
    posReferenceNumber: String? = null,
    dcc: Boolean? = null
) : RefundParameters {
    // Unlike purchases, amount may be null here, and the value is passed through as is.
    return RefundParameters.of(amount, scheme, posReferenceNumber, dcc)
}

/**
 * Component1.
 *
 */
operator fun RefundParameters.component1() = amount

/**
 * Component2.
 *
 */
operator fun RefundParameters.component2() = scheme

/**
 * Component3.
 *
 */
operator fun RefundParameters.component3() = posReferenceNumber

/**
 * Component4.
 *
 */
operator fun RefundParameters.component4() = dcc.value

// Transaction Request Options
@Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.set with locale", replaceWith = ReplaceWith("set[id, locale] = text"))
operator fun TransactionRequestOptions.set(id: Int, text: String?) = appTexts.set(id, cardHolderLocale, text)
/**
 * An Int text with no locale uses the locale-free appTexts overload, whereas the String form above
 * falls back to cardHolderLocale.
 */
operator fun TransactionRequestOptions.set(id: Int, text: Int?) = appTexts.set(id, text)
operator fun TransactionRequestOptions.set(id: Int, locale: Locale?, text: String?) = appTexts.set(id, locale, text)
operator fun TransactionRequestOptions.set(id: Int, locale: Locale?, text: Int?) = appTexts.set(id, locale, text)

/**
 * Title and text are resolved independently by their runtime type. A String or Int goes under the
 * given locale. With a null locale, a String falls back to cardHolderLocale and an Int uses the
 * locale-free overload. A null value calls set(id, null).
 */
operator fun TransactionRequestOptions.set(id: Int, locale: Locale?, titleAndText: Pair<*, *>) {
    // Both halves are typed Any?, so the when blocks below decide how each is stored.
    val (title, text) = titleAndText

    when {
        title is String && locale != null -> appTitles.set(id, locale, title)
        title is String && locale == null -> appTitles.set(id, cardHolderLocale, title)
        title is Int && locale != null -> appTitles.set(id, locale, title)
        title is Int && locale == null -> appTitles.set(id, title)
        // For example, Pair(1.5, "x") throws here, before the text is examined; the message
        // includes the locale and the rejected value.
        title != null -> throw IllegalArgumentException("$locale: title !~ $title")
        else -> appTitles.set(id, null)
    }

    when {
        text is String && locale != null -> appTexts.set(id, locale, text)
        text is String && locale == null -> appTexts.set(id, cardHolderLocale, text)
        text is Int && locale != null -> appTexts.set(id, locale, text)
        text is Int && locale == null -> appTexts.set(id, text)
        // By the time this throws, the title has already been written, because the two when blocks
        // run in sequence.
        text != null -> throw IllegalArgumentException("$locale: text !~ $text")
        else -> appTexts.set(id, null)
    }
}

/**
 * Delegates with a null locale, so String values are stored under cardHolderLocale and Int values
 * without a locale.
 */
operator fun TransactionRequestOptions.set(id: Int, titleAndText: Pair<*, *>) = set(id, null, titleAndText)
