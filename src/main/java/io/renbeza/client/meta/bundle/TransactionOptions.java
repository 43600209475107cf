package io.renbeza.client.meta.bundle;

import io.renbeza.client.Tier;
import io.renbeza.client.domain.Aid;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.meta.dispatch.LocalisedTextStore;
import java.util.Collection;
import java.util.Locale;

/**
 * The transaction options the codec writes into a request header (see
 * {@code TransactionBundleCodec.buildRequestHeader}); {@link TransactionRequestOptionsImpl} implements them.
 * Declared in Java, as {@link io.renbeza.client.transaction.TransactionRequestOptions} is: the implementation
 * overrides the getters, the codec reads properties.
 */
interface TransactionOptions {

    /**
     * Implementations supply these eight methods. The defaults below only map the property names
     * the codec reads onto them.
     */
    Locale getCardHolderLocale();

    Boolean getAmountIsoCodes();

    BatchType getBatchType();

    Tier getReceipt();

    Collection<Aid> getApplicationIds();

    Boolean getCardSelection();

    LocalisedTextStore peekAppTitles();

    LocalisedTextStore peekAppTexts();

    /** The cardholder locale. */
    default Locale getLocale() {
        return getCardHolderLocale();
    }

    /** The app titles, without creating their store. */
    default LocalisedTextStore getPrimaryTexts() {
        return peekAppTitles();
    }

    /** The app texts, without creating their store. */
    default LocalisedTextStore getSecondaryTexts() {
        return peekAppTexts();
    }
}
