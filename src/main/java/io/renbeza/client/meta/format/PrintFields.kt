/*
 * Names the standard print fields as string constants and builds per-block keys from block names.
 * FIELD_NAMES gathers the constants into an insertion-ordered set, and iteration, toString,
 * standardFields and isKnownField all read from it. Block keys put "BLOCK_" in front of a block's
 * name or character, and the DCC variant adds "_DCC" at the end. These derived keys are never
 * added to FIELD_NAMES, so isKnownField does not treat them as standard fields.
 */
package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Block

/**
 * Table of all possible print fields.
 */
@Suppress("unused")
object PrintFields : Iterable<String> {
    const val AMOUNT_DCC = "AMOUNT_DCC"
    const val AMOUNT_SUBTOTAL = "AMOUNT_SUBTOTAL"
    const val AMOUNT_EXTRA = "AMOUNT_EXTRA"
    const val AMOUNT_SURCHARGE = "AMOUNT_SURCHARGE"
    const val MONETARY_VALUE = "MONETARY_VALUE"
    const val MONETARY_VALUE_DCC = "MONETARY_VALUE_DCC"
    const val MONETARY_VALUE_SUBTOTAL = "MONETARY_VALUE_SUBTOTAL"
    const val MONETARY_VALUE_EXTRA = "MONETARY_VALUE_EXTRA"
    const val MONETARY_VALUE_SURCHARGE = "MONETARY_VALUE_SURCHARGE"
    const val CURRENCY = "CURRENCY"
    const val CURRENCY_DCC = "CURRENCY_DCC"
    const val DCC_EXCHANGE_RATE = "DCC_EXCHANGE_RATE"
    const val DCC_MARKUP = "DCC_MARKUP"
    const val DCC_QUOTE = "DCC_QUOTE"
    const val DCC_PROVIDER = "DCC_PROVIDER"
    const val DCC_EXCHANGE_RATE_SOURCE = "DCC_EXCHANGE_RATE_SOURCE"
    const val DCC_EXCHANGE_RATE_DATE = "DCC_EXCHANGE_RATE_DATE"
    const val DCC_EXCHANGE_RATE_DETAILS = "DCC_EXCHANGE_RATE_DETAILS"
    const val CARD_NAME = "CARD_NAME"
    const val PSN = "PSN"
    const val CARD_SCHEME = "CARD_SCHEME"
    const val CVM_USED = "CVM_USED"
    const val CONTACTLESS_USED = "CONTACTLESS_USED"
    const val PARTIAL_PAN = "PARTIAL_PAN"
    const val PROCESSOR = "PROCESSOR"
    const val TERM = "TERM"
    const val STAN = "STAN"
    const val ICC = "ICC"
    const val AI = "AI"
    const val AMN = "AMN"
    const val TCC = "TCC"
    const val MN = "MN"
    const val ATC = "ATC"
    const val AED = "AED"
    const val AID = "AID"
    const val ATERM = "ATERM"
    const val ARC = "ARC"
    const val AC = "AC"
    const val AUTH_CODE = "AUTH_CODE"
    const val AUTH_RESULT = "AUTH_RESULT"
    const val SEPARATOR = "SEPARATOR"
    const val STORE_NAME = "STORE_NAME"
    const val BLOCK = "BLOCK"
    const val STORE_ADDRESS = "STORE_ADDRESS"
    const val STORE_ZIP = "STORE_ZIP"
    const val STORE_CITY = "STORE_CITY"
    const val STORE_COUNTRY = "STORE_COUNTRY"
    const val STORE_PHONE = "STORE_PHONE"
    const val STORE_BRN = "STORE_BRN"
    const val DATE = "DATE"
    const val TIME = "TIME"
    const val TYPE = "TYPE"
    const val AMOUNT = "AMOUNT"

    @JvmStatic
    /** The field of a block, under the name the codec uses ([blockKeyOfBlock]). */
    fun fieldName(block: Block): String = blockKeyOfBlock(block)

    /** The standard fields ([FIELD_NAMES]). */
    val standardFields: Collection<String> get() = FIELD_NAMES

    /**
     * Uses the block's name, so a block named X gives BLOCK_X.
     */
    fun blockKeyOfBlock(block: Block): String {
        return blockKeyOfName(block.name)
    }

    /**
     * Turns the character into a one-letter name, so 'A' gives BLOCK_A.
     */
    @JvmStatic
    fun blockKeyOfChar(block: Char): String {
        return blockKeyOfName(block.toString())
    }

    /**
     * DCC counterpart of blockKeyOfChar: 'A' gives BLOCK_A_DCC.
     */
    @JvmStatic
    fun dccBlockKeyOfChar(block: Char): String {
        return dccBlockKeyOfName(block.toString())
    }

    /**
     * The name is used exactly as given, with no validation or case change, so distinct names give
     * distinct keys.
     */
    @JvmStatic
    fun blockKeyOfName(block: String): String {
        return "BLOCK_$block"
    }

    /**
     * The suffix follows the name, so the DCC key of A is BLOCK_A_DCC, not BLOCK_DCC_A.
     */
    @JvmStatic
    fun dccBlockKeyOfName(block: String): String {
        return "BLOCK_" + block + "_DCC"
    }

    /**
     * Only the standard set is checked: null and derived keys such as BLOCK_A return false, while
     * plain BLOCK returns true.
     */
    @JvmStatic
    fun isKnownField(field: String?): Boolean {
        return FIELD_NAMES.contains(field)
    }

    /**
     * Insertion-ordered, so iteration and toString follow the order written here; Java callers see
     * it as a plain static field.
     */
    @JvmField
    val FIELD_NAMES: Set<String> = linkedSetOf(
        AC, AED, AI, AID, AMN, AMOUNT, AMOUNT_DCC, AMOUNT_EXTRA, AMOUNT_SUBTOTAL, AMOUNT_SURCHARGE, ARC, ATC, ATERM,
        AUTH_RESULT, AUTH_CODE, BLOCK, CARD_NAME, CARD_SCHEME, CONTACTLESS_USED, CURRENCY, CURRENCY_DCC, CVM_USED,
        DATE, DCC_MARKUP, DCC_QUOTE, DCC_PROVIDER, DCC_EXCHANGE_RATE, DCC_EXCHANGE_RATE_DATE, DCC_EXCHANGE_RATE_DETAILS,
        DCC_EXCHANGE_RATE_SOURCE, ICC, MN, MONETARY_VALUE, MONETARY_VALUE_DCC, MONETARY_VALUE_EXTRA,
        MONETARY_VALUE_SUBTOTAL, MONETARY_VALUE_SURCHARGE, PARTIAL_PAN, PROCESSOR, PSN, SEPARATOR, STAN,
        STORE_ADDRESS, STORE_BRN, STORE_CITY, STORE_COUNTRY, STORE_NAME, STORE_PHONE, STORE_ZIP, TCC, TERM, TIME, TYPE
    )

    /**
     * A for-loop over PrintFields walks FIELD_NAMES, so it sees only the standard names.
     */
    override fun iterator(): Iterator<String> {
        return FIELD_NAMES.iterator()
    }

    /**
     * Prints the set of names rather than an object identity.
     */
    override fun toString(): String {
        return FIELD_NAMES.toString()
    }
}
