/*
 * Holds the transaction-specific request options (card-holder locale, application IDs, card
 * selection, batch type, receipt tier, amount ISO codes, and localised app titles and texts) on
 * top of the shared RequestOptionsImpl fields. All reads and writes synchronise on the inherited
 * lock object, whose level decides whether a setter may still change a value or may only confirm
 * the current one. The title and text stores are created lazily and share that same lock.
 * Serialisation to bundle, CSV and JSON goes through one companion routine that appends the base
 * fields first and then these, so every output format lists the same fields in the same order.
 */
package io.renbeza.client.meta.bundle

import android.app.Application
import android.os.PersistableBundle
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.BatchType
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvOutput
import io.renbeza.client.meta.dispatch.ErrorResult
import io.renbeza.client.meta.dispatch.JsonWriter
import io.renbeza.client.meta.dispatch.LocalisedTextStore
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.logging.LogEntry
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.util.ToStringHelper
import io.renbeza.client.transaction.TransactionRequestOptions
import java.util.Collections
import java.util.Locale

/**
 * Takes the application, supported locales and default POS locale only to build the lazily created
 * text stores, and passes requestId and the optional logger on to the base class.
 */
internal open class TransactionRequestOptionsImpl internal constructor(
        private val application: Application,
        private val supportedLocales: Set<Locale>,
        private val defaultPosLocale: Locale?,
        requestId: RequestId,
        private val log: Logger2? = null
) : RequestOptionsImpl(requestId, log), TransactionRequestOptions, TransactionOptions {

    /**
     * CSV output is the only format that forwards the row index; the bundle and JSON forms build
     * without it.
     */
    override fun toCsv(alternate: Boolean, index: Int?): String = Companion.toLogString(this, alternate, index)
    override fun toBundle(alternate: Boolean): PersistableBundle = Companion.toBundle(this, alternate)
    override fun toJson(alternate: Boolean): String = Companion.toDebugString(this, alternate)

    // Deprecated option: a warning is logged whenever a value is read or written
    override fun getAppText(): String? {
        // The single-value deprecated accessors all work on entry id 100 in the store for the
        // effective card-holder locale, so they read and write the same slot as setAppText(100,
        // text, locale) with that locale.
        val text = getAppTexts().get( 100, getCardHolderLocale() )
        logDeprecated( "appText", text )
        return text
    }

    // Deprecated option: a warning is logged whenever a value is read or written
    override fun getAppTitle(): String? {
        val title = getAppTitles().get( 100, getCardHolderLocale() )
        logDeprecated( "appTitle", title )
        return title
    }

    // Deprecated option: a warning is logged whenever a value is read or written
    override fun setAppText(text: String?) {
        val texts = getAppTexts()
        val locale = getCardHolderLocale()
        logDeprecated( "appText", text )
        // The locale is read before the write, so a null effective locale is passed straight to
        // the store.
        texts.set( 100, locale, text )
    }

    // Deprecated option: a warning is logged whenever a value is read or written
    override fun setAppTitle(title: String?) {
        val titles = getAppTitles()
        val locale = getCardHolderLocale()
        logDeprecated( "appTitle", title )
        titles.set( 100, locale, title )
    }

    /**
     * Logs only when a logger exists, the value is non-null and level 5 is loggable, so clearing
     * an option with null is never reported. A failure while building the entry is swallowed, so a
     * deprecated call cannot fail because of logging.
     */
    private fun logDeprecated(option: String, value: String?) {
        val logger = log
        if (logger != null && value != null && logger.isLoggable(5)) {
            val entry: LogEntry? = try {
                logger.entry("Request option is deprecated: '%s' = %s", option, value)
            } catch (e: Throwable) {
                null
            }
            if (entry != null) {
                logger.log(logger.tag(), 5, entry)
            }
        }
    }

    private var cardSelection: Boolean? = null
    private var batchType: BatchType? = null
    private var receipt: Tier? = null
    private var appTitles: LocalisedTextStore? = null
    private var appTexts: LocalisedTextStore? = null
    private var alternateCardHolderLocale: Locale? = null
    /**
     * Raw override value; getCardHolderOverride hides it whenever it equals
     * alternateCardHolderLocale.
     */
    private var cardHolderLocale: Locale? = null // override cardholder locale
    private var amountIsoCodes: Boolean? = null
    /**
     * Starts empty rather than null, so copyTo and the outputs treat "no IDs" and "never set"
     * alike.
     */
    private var applicationIds: Collection<Aid> = emptySet()

    override fun setAppText(id: Int, text: Int?): TransactionRequestOptionsImpl {
        getAppTexts().set(id, text)
        return this
    }

    override fun setAppText(id: Int, text: String?, locale: Locale?): TransactionRequestOptionsImpl {
        getAppTexts().set(id, locale, text)
        return this
    }

    override fun setAppTitle(id: Int, title: Int?): TransactionRequestOptionsImpl {
        getAppTitles().set(id, title)
        return this
    }

    override fun setAppTitle(id: Int, title: String?, locale: Locale?): TransactionRequestOptionsImpl {
        getAppTitles().set(id, locale, title)
        return this
    }

    /**
     * Raising the level comes first, so the original is locked even when a copy is requested. The
     * clone starts from a fresh instance and receives values only through copyTo.
     */
    override fun lock( level: Int, copy: Boolean ): TransactionRequestOptionsImpl {
        lock.raiseLevel( level )

        if ( !copy ) {
            return this
        }

        val clone = TransactionRequestOptionsImpl( application, supportedLocales, defaultPosLocale, id )

        return copyTo( clone )
    }

    /**
     * Copies only values that differ from their defaults, through the destination's own setters,
     * so those setters apply their lock checks to dst. Because getReceipt never returns null, the
     * receipt is always written, and an unset receipt arrives as Tier.REMOTE.
     */
    override fun copyTo(copy: RequestOptionsImpl): TransactionRequestOptionsImpl {
        val dst = super.copyTo(copy) as TransactionRequestOptionsImpl

        if (getApplicationIds().isNotEmpty()) dst.setApplicationIds(getApplicationIds())
        if (getCardSelection() != null) dst.setCardSelection(getCardSelection())
        if (getReceipt() != null) dst.setReceipt(getReceipt())
        // Reading the override rather than the raw field means an override equal to the alternate
        // locale is not copied, but the alternate locale copied next still gives dst the same
        // effective locale.
        if (getCardHolderOverride() != null) dst.cardHolderLocale = getCardHolderOverride()
        if (alternateCardHolderLocale != null) dst.alternateCardHolderLocale = alternateCardHolderLocale
        if (getAmountIsoCodes() != null) dst.setAmountIsoCodes(getAmountIsoCodes())
        // Reads the raw fields so that copying never creates empty stores on the source. The
        // destination store is merged into rather than replaced.
        if ( appTitles?.isEmpty() == false ) dst.getAppTitles().mergeFrom( getAppTitles() )
        if ( appTexts?.isEmpty() == false ) dst.getAppTexts().mergeFrom( getAppTexts() )
        if (getBatchType() != null) dst.setBatchType(getBatchType())

        return dst
    }

    /**
     * Writes the raw override directly, without the lock-level check that setCardHolderLocale
     * applies.
     */
    fun setLocaleOverride(locale: Locale?) {
        this.cardHolderLocale = locale
    }

    fun setAlternateCardHolderLocale(locale: Locale?) {
        this.alternateCardHolderLocale = locale
    }

    override fun toShortString(): String = Companion.describeOptions( this )

    override fun toFullString(alternate: Boolean): String = Companion.describeFull(this, alternate)

    override fun getAmountIsoCodes(): Boolean? {
        synchronized(lock) { return amountIsoCodes }
    }

    override fun getApplicationIds(): Collection<Aid> {
        synchronized(lock) { return applicationIds }
    }

    override fun getBatchType(): BatchType? {
        synchronized(lock) { return batchType }
    }

    override fun getCardHolderLocale(): Locale? {
        synchronized(lock) {
            // The override wins. Example: override fr_FR with alternate de_DE gives fr_FR, and
            // override null with alternate de_DE gives de_DE.
            return getCardHolderOverride() ?: alternateCardHolderLocale
        }
    }

    override fun getCardSelection(): Boolean? {
        synchronized(lock) { return cardSelection }
    }

    override fun getReceipt(): Tier {
        // An unset receipt reads as Tier.REMOTE, so callers never see null here.
        synchronized(lock) { return receipt ?: Tier.REMOTE }
    }

    override fun peekAppTexts(): LocalisedTextStore? {
        // Unlike getAppTexts, this returns null instead of creating a store, so callers that only
        // inspect the options leave them unchanged.
        synchronized(lock) { return appTexts }
    }

    override fun peekAppTitles(): LocalisedTextStore? {
        synchronized(lock) { return appTitles }
    }

    override fun getAppTexts(): LocalisedTextStore {
        synchronized(lock) {
            var ds = appTexts
            if (ds == null) {
                // Created under the lock, so concurrent callers get the same store. The store
                // receives the options' lock object, which ties its synchronisation to these
                // options.
                ds = LocalisedTextStore( application, supportedLocales, defaultPosLocale, lock, 256 )
                appTexts = ds
            }
            return ds
        }
    }

    override fun getAppTitles(): LocalisedTextStore {
        synchronized(lock) {
            var ds = appTitles
            if (ds == null) {
                ds = LocalisedTextStore( application, supportedLocales, defaultPosLocale, lock, 128 )
                appTitles = ds
            }
            return ds
        }
    }

    fun getCardHolderOverride(): Locale? {
        // An override equal to the alternative locale is reported as null, so the override only
        // counts when it differs. Example: both set to da_DK gives null here, and
        // getCardHolderLocale still returns da_DK through alternateCardHolderLocale.
        return if (cardHolderLocale == alternateCardHolderLocale) null else cardHolderLocale // prefer null to present a non-override
    }

    fun getAlternateCardHolderLocale(): Locale? {
        return alternateCardHolderLocale
    }

    /**
     * The card-holder locale setter and this one stay writable at lock level 1 and freeze only
     * above it; the other setters freeze from level 1 up. Once frozen, passing the current value
     * is accepted as a no-op, while any other value raises error 310/240.
     */
    override fun setAmountIsoCodes(isoCodes: Boolean?) {
        val current = amountIsoCodes
        synchronized(lock) {
            if (lock.level > 1) {
                if ( isoCodes != current ) {
                    ErrorResult( code = 310, detailedCode = 240, message = "request options locked: $isoCodes != $current" )
                            .raiseFailureException()
                }
            } else {
                this.amountIsoCodes = isoCodes
            }
        }
    }

    override fun setApplicationIds(applicationIds: Collection<Aid>) {
        // The current value is read outside the synchronized block, and the comparison inside the
        // block uses that earlier read.
        val current = this.applicationIds
        synchronized(lock) {
            if (lock.level > 0) {
                if ( applicationIds != current ) {
                    ErrorResult( code = 310, detailedCode = 240, message = "request options locked: $applicationIds != $current" )
                            .raiseFailureException()
                }
            } else {
                // Stores an unmodifiable copy, so later changes to the caller's collection have no
                // effect here. Duplicate IDs collapse into one entry.
                this.applicationIds = Collections.unmodifiableSet(applicationIds.toSet())
            }
        }
    }

    /**
     * Example: at lock level 1, setBatchType(null) on options with no batch type passes, while any
     * non-null value raises the lock error.
     */
    override fun setBatchType(batchType: BatchType?) {
        val current = this.batchType
        synchronized(lock) {
            if (lock.level > 0) {
                if ( batchType != current ) {
                    ErrorResult( code = 310, detailedCode = 240, message = "request options locked: $batchType != $current" )
                            .raiseFailureException()
                }
            } else {
                this.batchType = batchType
            }
        }
    }

    override fun setCardHolderLocale(locale: Locale?) {
        // The current value is the effective override from getCardHolderOverride, not the raw
        // field. Setting the same locale as alternateCardHolderLocale on locked options therefore only passes
        // when the override is reported as null.
        val current = getCardHolderOverride()
        synchronized(lock) {
            // Example: at lock level 1 a new locale is still written. At level 2, passing the
            // current override succeeds and anything else raises error 310/240.
            if (lock.level > 1) {
                if ( locale != current ) {
                    ErrorResult( code = 310, detailedCode = 240, message = "request options locked: $locale != $current" )
                            .raiseFailureException()
                }
            } else {
                this.cardHolderLocale = locale
            }
        }
    }

    override fun setCardSelection(cardSelection: Boolean?) {
        val current = this.cardSelection
        synchronized(lock) {
            if (lock.level > 0) {
                if ( cardSelection != current ) {
                    ErrorResult( code = 310, detailedCode = 240, message = "request options locked: $cardSelection != $current" )
                            .raiseFailureException()
                }
            } else {
                this.cardSelection = cardSelection
            }
        }
    }

    /**
     * Compared against the raw field, which may be null, rather than against the Tier.REMOTE
     * default that getReceipt reports.
     */
    override fun setReceipt(tier: Tier) {
        val current = receipt
        synchronized(lock) {
            if (lock.level > 0) {
                if ( tier != current ) {
                    ErrorResult( code = 310, detailedCode = 240, message = "request options locked: $tier != $current" )
                            .raiseFailureException()
                }
            } else {
                this.receipt = tier
            }
        }
    }

    /**
     * Lets the base class's generic serialisation reach the transaction fields through the same
     * routine that the companion helpers use.
     */
    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> {
        return Companion.appendFields( builder, this, alternate, index )
    }

    companion object {

        private fun toBundle( subject: TransactionRequestOptionsImpl, alternate: Boolean ): PersistableBundle {
            return appendFields( BundleOutput(), subject, alternate ).build()
        }

        private fun toLogString( subject: TransactionRequestOptionsImpl, alternate: Boolean, index: Int? ): String {
            return appendFields( CsvOutput( index = index ), subject, alternate, index ).build()
        }

        private fun toDebugString( subject: TransactionRequestOptionsImpl, alternate: Boolean ): String {
            return appendFields( JsonWriter(), subject, alternate ).build()
        }

        /**
         * The short description lists only compatibility and switchBackTimeout.
         */
        private fun describeOptions( subject: TransactionRequestOptionsImpl ): String {
            return ToStringHelper.describe( subject, "TransactionRequestOptions", arrayOf(
                    subject.compatibility,
                    subject.switchBackTimeout
            ) )
        }

        private fun describeFull( subject: TransactionRequestOptionsImpl, alternate: Boolean ): String {
            // When alternate is true, the full description falls back to the short form and leaves
            // out locale, IDs, texts and POS data.
            return if (alternate) describeOptions( subject ) else {
                ToStringHelper.describe( subject, "TransactionRequestOptions", arrayOf(
                        subject.compatibility,
                        subject.switchBackTimeout,
                        subject.appLocale,
                        subject.getCardHolderLocale(),
                        subject.getApplicationIds(),
                        subject.getCardSelection(),
                        subject.getBatchType(),
                        subject.getReceipt(),
                        subject.activityToResume?.className,
                        subject.peekAppTitles(),
                        subject.peekAppTexts(),
                        subject.posData
                ) )
            }

        }

        /**
         * Base fields come first through RequestOptionsImpl's outputTo extension, then the
         * transaction fields in a fixed order, each with ifNull = false. The card-holder locale
         * written out is the effective one from getCardHolderLocale, not the raw override.
         */
        private fun <T> appendFields( builder: OutputBuilder<T>, subject: TransactionRequestOptionsImpl, alternate: Boolean, index: Int? = null ): OutputBuilder<T> {
            return with(RequestOptionsImpl) { builder.outputTo( subject, alternate, index ) }
                    .append("cardHolderLocale", subject.getCardHolderLocale(), ifNull = false )
                    .append("applicationIds", subject.getApplicationIds(), ifNull = false )
                    .append("cardSelection", subject.getCardSelection(), ifNull = false )
                    .append("batchType", subject.getBatchType(), ifNull = false )
                    .append("amountIsoCodes", subject.getAmountIsoCodes(), ifNull = false )
                    .append("appTitles", subject.peekAppTitles()?.getTextsByLocale(), ifNull = false, alternate = alternate )
                    .append("appTexts", subject.peekAppTexts()?.getTextsByLocale(), ifNull = false, alternate = alternate )
        }
    }
}
