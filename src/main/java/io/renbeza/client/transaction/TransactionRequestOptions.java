/*
 * Defines the options a transaction request carries on top of the shared request options:
 * application ids, flags for amount ISO codes and card selection, a receipt tier, a batch type,
 * the card holder locale and two sets of localised texts for app texts and titles. Nearly all
 * default methods here delegate. The appText and appTitle forms forward to the matching setters.
 * The setCardHolderLocale(Object...) overloads forward to the cardHolderLocale chain, and that
 * chain ends in one method that resolves a locale and writes it through the abstract setters.
 * Implementations supply every abstract getter and setter, and the defaults keep no state of their
 * own.
 */
package io.renbeza.client.transaction;

import io.renbeza.client.LocalisedTexts;
import io.renbeza.client.OutputType;
import io.renbeza.client.RequestOptions;
import io.renbeza.client.Tier;
import io.renbeza.client.domain.Aid;
import io.renbeza.client.domain.BatchType;
import io.renbeza.client.domain.Country;
import java.util.Collection;
import java.util.Locale;
import kotlin.DeprecationLevel;
import kotlin.ReplaceWith;

/**
 * Transaction request options. Declared in Java: implementations override the getters and setters, Kotlin callers
 * read and write properties.
 */
public interface TransactionRequestOptions extends RequestOptions {

    /**
     * Each appText and appTitle overload returns whatever the setter it calls returns, so a chain
     * of calls continues on the object the implementation hands back. The Integer forms pass no
     * locale at all.
     */
    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTexts or extension methods", replaceWith = @ReplaceWith(expression = "appTexts[id] = text", imports = {}))
    default TransactionRequestOptions appText(int id, Integer text) {
        return setAppText(id, text);
    }

    /**
     * When no locale is given, the text is stored under the card holder locale that
     * getCardHolderLocale returns at the moment of this call, through the three-argument overload.
     */
    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTexts or extension methods", replaceWith = @ReplaceWith(expression = "appTexts[id, locale] = text", imports = {}))
    default TransactionRequestOptions appText(int id, String text) {
        return appText(id, text, getCardHolderLocale());
    }

    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTexts or extension methods", replaceWith = @ReplaceWith(expression = "appTexts[id, locale] = text", imports = {}))
    default TransactionRequestOptions appText(int id, String text, Locale locale) {
        return setAppText(id, text, locale);
    }

    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTitles or extension methods", replaceWith = @ReplaceWith(expression = "appTitles[id] = title", imports = {}))
    default TransactionRequestOptions appTitle(int id, Integer title) {
        return setAppTitle(id, title);
    }

    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTitles or extension methods", replaceWith = @ReplaceWith(expression = "appTitles[id, locale] = title", imports = {}))
    default TransactionRequestOptions appTitle(int id, String title) {
        return appTitle(id, title, getCardHolderLocale());
    }

    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.appTitles or extension methods", replaceWith = @ReplaceWith(expression = "appTitles[id, locale] = title", imports = {}))
    default TransactionRequestOptions appTitle(int id, String title, Locale locale) {
        return setAppTitle(id, title, locale);
    }

    /**
     * These setter-named overloads take Object and route to cardHolderLocale. An argument typed as
     * Locale in Java picks the more specific abstract setCardHolderLocale(Locale) instead, so that
     * call skips the app and POS handling.
     */
    default void setCardHolderLocale(Object countryCode) {
        cardHolderLocale(countryCode);
    }

    default void setCardHolderLocale(Object countryCode, boolean appLocale) {
        cardHolderLocale(countryCode, appLocale);
    }

    /**
     * The boolean posLocale is boxed here, so this is the only setter form that can set the POS
     * locale. The shorter forms end up passing null for it.
     */
    default void setCardHolderLocale(Object countryCode, boolean appLocale, boolean posLocale) {
        cardHolderLocale(countryCode, appLocale, posLocale);
    }

    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTexts().set(..)", replaceWith = @ReplaceWith(expression = "getAppTexts().set(id, text)", imports = {}))
    TransactionRequestOptions setAppText(int id, Integer text);

    /**
     * The locale is read from getCardHolderLocale when the call is made, the same way as the
     * String appText form.
     */
    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTexts().set(..)", replaceWith = @ReplaceWith(expression = "getAppTexts().set(id, cardHolderLocale, text)", imports = {}))
    default TransactionRequestOptions setAppText(int id, String text) {
        return setAppText(id, text, getCardHolderLocale());
    }

    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTexts().set(..)", replaceWith = @ReplaceWith(expression = "getAppTexts().set(id, locale, text)", imports = {}))
    TransactionRequestOptions setAppText(int id, String text, Locale locale);

    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTitles().set(..)", replaceWith = @ReplaceWith(expression = "getAppTitles().set(id, title)", imports = {}))
    TransactionRequestOptions setAppTitle(int id, Integer title);

    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTitles().set(..)", replaceWith = @ReplaceWith(expression = "getAppTitles().set(id, cardHolderLocale, title)", imports = {}))
    default TransactionRequestOptions setAppTitle(int id, String title) {
        return setAppTitle(id, title, getCardHolderLocale());
    }

    @kotlin.Deprecated(message = "As of 1.7.2, use TransactionRequestOptions.getAppTitles().set(..)", replaceWith = @ReplaceWith(expression = "getAppTitles().set(id, locale, title", imports = {}))
    TransactionRequestOptions setAppTitle(int id, String title, Locale locale);

    /**
     * The one-argument form also sets the locale as the app locale and leaves the POS locale
     * alone.
     */
    default void cardHolderLocale(Object countryCode) {
        cardHolderLocale(countryCode, true);
    }

    /**
     * Passing null for posLocale means the POS locale is not written.
     */
    default void cardHolderLocale(Object countryCode, boolean appLocale) {
        cardHolderLocale(countryCode, appLocale, null);
    }

    /**
     * Sets the card holder locale from a [Locale] or a country code, optionally also as app and POS locale.
     */
    default void cardHolderLocale(Object countryCode, boolean appLocale, Boolean posLocale) {
        // A Locale argument is used as it is and skips the country lookup. Any other value goes
        // through Country.get, and when that yields null the locale ends up null.
        Country country = countryCode instanceof Locale ? null : Country.get(countryCode);
        Locale locale = countryCode instanceof Locale ? (Locale) countryCode : country != null ? country.locale(null) : null;
        // Because locale is typed Locale, this call resolves to the abstract setter rather than
        // the Object overload, so it does not loop back into cardHolderLocale. A null locale is
        // passed on unchanged here and to the app and POS setters.
        setCardHolderLocale(locale);
        if (appLocale) setAppLocale(locale);
        // Boolean.TRUE.equals treats null and false alike, so the POS locale is set only on an
        // explicit true.
        if (Boolean.TRUE.equals(posLocale)) setPosLocale(locale);
    }

    @Override
    <T> T toOutput(OutputType<T> type, boolean alternate, Integer index, Integer logLevel, String tag);

    Collection<Aid> getApplicationIds();

    void setApplicationIds(Collection<Aid> applicationIds);

    Boolean getAmountIsoCodes();

    void setAmountIsoCodes(Boolean amountIsoCodes);

    Boolean getCardSelection();

    void setCardSelection(Boolean cardSelection);

    /**
     * Error-level kotlin.Deprecated makes Kotlin calls to these single-text accessors fail to
     * compile. Java callers ignore the Kotlin annotation, so implementations must still provide
     * bodies.
     */
    @kotlin.Deprecated(level = DeprecationLevel.ERROR, message = "As of 1.5.0, use TransactionRequestOptions.appTexts", replaceWith = @ReplaceWith(expression = "appTexts[LocalisedTextIds.TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY]", imports = {}))
    String getAppText();

    @kotlin.Deprecated(level = DeprecationLevel.ERROR, message = "As of 1.5.0, use TransactionRequestOptions.appTexts", replaceWith = @ReplaceWith(expression = "appTexts[LocalisedTextIds.TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY]", imports = {}))
    void setAppText(String appText);

    /**
     * This and getAppTitles replace the single-text accessors. Their ReplaceWith hints index them
     * by text id, and optionally by locale.
     */
    LocalisedTexts getAppTexts();

    @kotlin.Deprecated(level = DeprecationLevel.ERROR, message = "As of 1.5.0, use TransactionRequestOptions.appTitles", replaceWith = @ReplaceWith(expression = "appTitles[LocalisedTextIds.TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY]", imports = {}))
    String getAppTitle();

    @kotlin.Deprecated(level = DeprecationLevel.ERROR, message = "As of 1.5.0, use TransactionRequestOptions.appTitles", replaceWith = @ReplaceWith(expression = "appTitles[LocalisedTextIds.TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY]", imports = {}))
    void setAppTitle(String appTitle);

    LocalisedTexts getAppTitles();

    Tier getReceipt();

    void setReceipt(Tier receipt);

    /**
     * The String forms of appText and appTitle read this value when they are called without a
     * locale.
     */
    Locale getCardHolderLocale();

    void setCardHolderLocale(Locale cardHolderLocale);

    BatchType getBatchType();

    void setBatchType(BatchType batchType);

}
