package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Block
import io.renbeza.client.meta.receipt.DataField
import io.renbeza.client.meta.receipt.FieldStatus
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.TemplateField
import java.util.Currency
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Objects

/**
 * A field map populated with readable field names.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
class LocalisedFields @JvmOverloads constructor(
    val locale: Locale,
    val transactionState: TxStatus,
    val states: Set<Block.BlockState>? = null,
    data: Map<String, Entry>? = null,
    val strict: Boolean? = false,
    private val delegate: FieldFormatter? = null,
    localiser: Localiser? = null
) : FieldFormatter, Iterable<String> {

    @Volatile
    private var changeCount:Int = 0
    /**
     * Takes locale from the localiser, so a sink built this way always holds a localiser whose
     * locale matches its own.
     */
    @JvmOverloads
    constructor(
        localiser: Localiser,
        transactionState: TxStatus = TxStatus.UNKNOWN,
        states: Set<Block.BlockState>? = null,
        data: Map<String, Entry>? = null,
        strict: Boolean? = null,
        delegate:FieldFormatter? = null,
    ) :
            this(
                localiser.locale, transactionState, states,
                data, strict, delegate, localiser
            )

    /**
     * Set once in init from locale.isRtl, so unknownLocale is true for every locale that is not
     * right-to-left.
     */
    private val unknownLocale: Boolean
    private var localiser: Localiser? = localiser
    private val data = LinkedHashMap<String, Entry>()

    init {
        // A TxStatus placed among the block states is rejected here, so the transaction state
        // cannot be passed as a block state.
        states?.forEach { require(it !is TxStatus) { "!$it" } }

        // Runs after the field initialisers above it, so the map and localiser already exist when
        // putAll formats the entries that are not yet localised.
        if (data != null) putAll(data)

        unknownLocale = !isRtlLocale(locale)
    }



    /**
     * Removes the given field from [.getKeys].
     *
     * @param field The field to remove.
     */
    fun removeField(field: DataField) {
        // The key is stripped of its field prefix, so a field prefix and the bare name refer to
        // the same entry.
        val key = field.key.normalize()
        data.remove(key)
    }

    /**
     * @param template The template.
     * @return The keys of the fields that haven't been replaced and remain in [.getKeys].
     */
    fun keysOutside(template: ReceiptLayout): List<String> {
        val extras: MutableList<String> = LinkedList()
        // Keys in this map that the template has no block for, kept in map insertion order.
        for (key in data.keys) if (!template.blockNames.contains(key)) extras.add(key)
        return extras
    }

    /**
     * @param field The field name.
     * @return Returns the entry for the given field name, or `null` if it doesn't exist.
     */
    fun getEntry(field: String): Entry? {
        val f = field.normalize()
        return data[f]
    }

    /**
     * @param field The field name.
     * @param name The name to set, or `null` to leave the field unchanged.
     * @return This object.
     */
    fun setName(field: String, name: String?): LocalisedFields {
        if (name != null) {
            val entry = getEntry(field)
            // A new entry made from a name alone is flagged as localised, so its value text is
            // null; an existing entry keeps its value and flag.
            putEntry(field, if (entry == null) Entry(name, null, true) else Entry(name, if (entry.isLocalised) entry.value else entry.rawValue, entry.isLocalised, entry.getFormat()))
        }
        return this
    }

    /**
     * @param template The template.
     * @return The template field names that aren't in [.getKeys].
     */
    fun missingFields(template: ReceiptLayout): List<String> {
        val missing: MutableList<String> = LinkedList()
        // Template block names that this map has no key for, checked against the stored keys
        // exactly as they are.
        for (key in template.blockNames) if (!data.containsKey(key)) missing.add(key)
        return missing
    }

    /**
     * @param field The field name.
     * @param value The field raw value.
     * @return This object.
     */
    fun putValue(field: String, value: String?): LocalisedFields {
        return put(field, null, FieldFormat.INCLUDE, value)
    }

    /**
     * @param field The field name.
     * @param value The field raw value.
     * @return This object.
     */
    fun put(field: String, value: Any?, format: FieldFormat): LocalisedFields {
        return putEntry(field, format(field, null, value, format))
    }

    /**
     * @param field The field name.
     * @param name The field name to format.
     * @param value The field formatted value.
     * @return This object.
     */
    fun put(field: String, name: Any?, value: Any?): LocalisedFields {
        return putEntry(field, format(field, name, value, FieldFormat.INCLUDE))
    }

    /**
     * @param field The field name.
     * @param name The formatted name.
     * @param value The field raw value.
     * @return This object.
     */
    fun put(field: String, name: String?, format: FieldFormat, value: String?): LocalisedFields {
        // A String value sets the localised flag, so the value text is trimmed and may be upgraded
        // to INCLUDE_EVAL; a null value leaves the entry raw.
        return putEntry(
            field, Entry(
            name, value,
            value is CharSequence,
            format
        ))
    }

    /**
     * @param field The field name.
     * @param name The field name to format.
     * @param value The field raw value.
     * @return This object.
     */
    fun put(field: String, name: Any?, format: FieldFormat, value: Any?): LocalisedFields {
        return putEntry(field, format(field, name, value, format))
    }

    /**
     * @param field The field name.
     * @param value The field raw value.
     * @return This object.
     */
    fun put(field: String, value: String?, format: FieldFormat): LocalisedFields {
        return put(field, null, format, value)
    }

    /**
     * @param field The field name.
     * @param name The formatted name.
     * @param value The field raw value.
     * @return This object.
     */
    fun put(field: String, name: String?, value: String?): LocalisedFields {
        return put(field, name, FieldFormat.INCLUDE, value)
    }


    /**
     * @param field The field.
     * @return This object.
     */
    fun put(field: String, value: Any?): LocalisedFields {
        return put(field, value, FieldFormat.INCLUDE)
    }

    /**
     * @param field The field.
     * @param value The field raw value.
     */
    fun setFieldValue(field: DataField, value: String?) {
        val key = field.key.normalize()
        if (value == null) {
            data.remove(key)
        } else {
            // Stored without normalizeName, unlike putEntry; the one-argument Entry is always
            // localised and has a null name.
            data[key] = Entry(value)
        }
    }

    /**
     * @param data Puts the given data.
     * @return This object.
     */
    fun putAll(data: Map<out String?, Entry?>): LocalisedFields {
        for ((rawKey, entry) in data) {
            if (rawKey != null && entry != null) {
                val key = rawKey.normalize()
                // Localised entries are kept as they are; raw ones are formatted again from their
                // raw name and value, so they are localised once a localiser is set.
                val value = if (entry.isLocalised) entry else {
                    format(key, entry.rawName, entry.rawValue, entry.getFormat())
                }
                putEntry(key, value)
            }
        }
        return this
    }

    /**
     * @param names The names to set.
     * @return This object.
     */
    fun setNames(names: Map<out String?, String?>?): LocalisedFields {
        if (names != null) {
            for ((key, value) in names) if (key != null) setName(key, value)
        }
        return this
    }

    /**
     * @param localiser The localiser to use.
     * @param template The template to resolve.
     * @return This object.
     */
    fun localise(localiser: Localiser, template: ReceiptLayout? = null): LocalisedFields {
        return apply { setLocaliser(localiser.withTemplate(template)) }
    }

    /**
     * @param field The field name.
     * @param value The field raw value, or `null` for an empty value.
     * @return The formatted entry.
     */
    override fun format(field: String, name: Any?, value: Any?, format: FieldFormat): Entry {
        val localiser = this.localiser
        val v:Any?
        val localised:Boolean
        if(value == null){
            // A null value becomes an empty localised string for every field, with or without a
            // localiser.
            v="";localised=true
        }else when(field) {
            PrintFields.DATE, PrintFields.DCC_EXCHANGE_RATE_DATE -> if(localiser!=null){
                v = when(value){
	                is Date -> localiser.date(value.time)
	                is Number -> localiser.date(value.toLong())
	                is String -> value
	                is Localiser.Timed -> localiser.date(value.time, value.defaultFormat(localiser))
	                else -> null
                }
                localised=true
            }else{ v=value; localised=false }
            PrintFields.TIME -> if(localiser!=null){
                v = when (value) {
                    is Date -> localiser.time(value.time)
                    is Number -> localiser.time(value.toLong())
                    is String -> value
                    is Localiser.Timed -> localiser.time(value.time, value.defaultFormat(localiser))
                    else -> null
                }
                localised=true
            }else{ v=value; localised=false }
            else -> when{
            // These checks are prefix matches taken in order, so a field such as AMOUNT_TOTAL is
            // formatted as an amount; any value that is not an Amount becomes null.
            field.startsWith(PrintFields.AMOUNT)->{
                v= if(localiser ==null) value else if (value is Localiser.Amount2) localiser.formatAmount(value) else null
                localised= localiser !=null
            }
            field.startsWith(PrintFields.MONETARY_VALUE)->{
                // The trailing 0 is passed on to formatCurrencyStyle as given.
                v= if(localiser ==null) value else if (value is Localiser.Amount2) localiser.formatCurrencyStyle(value.value, value.currency, 0) else null
                localised= localiser !=null
            }
            field.startsWith(PrintFields.CURRENCY)->{
                // A currency code String that Currency.getInstance rejects gives null instead of
                // an exception.
                val vCur:Currency? = when(value) {
                    is Currency -> value
                    is Localiser.Amount2 -> value.currency
                    is String -> applySafely(value,Currency::getInstance)
                    else -> null
                }
                v= if (localiser ==null) value else if (vCur == null) null else localiser.currencySymbol(vCur)
                localised= localiser !=null
            }
            field == PrintFields.DCC_MARKUP-> if(localiser==null){
                v=value
                localised=false
            }else{
                // A String that does not parse as a Double gives null, and nothing is formatted.
                v= when(value){
                    is Double -> value
                    is Number -> value.toDouble()
                    is String -> applySafely(value,String::toDouble)
                    else -> null
                }?.let(localiser::formatPercentValue)
                localised=true
            }
            field == PrintFields.DCC_EXCHANGE_RATE-> if(localiser==null){
                v=value
                localised=false
            }else{
                v= when(value){
                    is Double -> value
                    is Number -> value.toDouble()
                    is String -> applySafely(value,String::toDouble)
                    else -> null
                }?.let(localiser::formatNumber)
                localised=true
            }
            localiser==null->{
                v=value
                localised=false
            }
            else->{
                v = when (value) {
                    is Localiser.Timed -> localiser.date(
                        value.time,
                        value.defaultFormat(localiser)
                    )
                    is Localiser.Amount2 -> localiser.formatCurrency(value.value, value.currency)
                    is Currency -> localiser.currencySymbol(value)
                    is Float -> localiser.formatNumber(value.toDouble())
                    is Double -> localiser.formatNumber(value)
                    else -> {
                        // An entry from the delegate is returned as it is.
                        val delegated = try {
                            // An exception thrown by the delegate is treated as no result, and the
                            // localiser's field text is used instead.
                            delegate?.format(field, name, value, format)
                        }catch(t: Throwable){
                            null
                        }
                        // Returns straight out of format, so the localiser's field name below is
                        // not applied to a delegated entry.
                        if (delegated != null) return delegated
                        localiser.formatFieldValue(field, value)
                    }
                }
                localised = true
            }
            }
        }
        // The localiser's field name is used when it gives one; otherwise the name passed in is
        // kept.
        return Entry((localiser?.fieldValue(field, name)?:name), v, localised,format)
    }

    /**
     * @return A copy of this.
     */
    @JvmOverloads
    fun copyWith(transactionState: TxStatus = this.transactionState,states:Set<Block.BlockState>? = this.states): LocalisedFields {
        // The constructor copies data into a new map through putAll, so the copy's entries can
        // change without changing this map.
        return LocalisedFields(locale, transactionState,states, data, strict,delegate,localiser)
    }
    val copy: LocalisedFields
        /**
         * @return A copy of this.
         */
        get() = copyWith(transactionState,states)

    /**
     * Any Throwable from block, including a parse failure, gives null, and so does a null
     * receiver.
     */
    inline fun <S,T> applySafely(receiver:S?,block:S.()->T?):T? {
        if(receiver==null) return null
        return try{ receiver.block() }catch(t:Throwable){null}
    }
    
    fun lookupValue(field:TemplateField): String? {
        return lookupPair(field, null)?.first
    }
    
    fun resolveValue(old:String,preferred: String?): String? {
        // The preferred key's name comes first, then the old key's name; when neither has one, the
        // key itself is shown with underscores turned into spaces.
        return (preferred?.let { getEntry(preferred) }?.name.takeIf {it!=null}?:(old.let { getEntry(old) }?.name))
            ?:(preferred?.let{underscoresToSpaces(it)})?:underscoresToSpaces(old)
    }

    fun underscoresToSpaces(name:String):String {
        return name.replace("_"," ")
    }

    fun resolveFormatted(old:String,preferred: String?,fallback:String?): String? {
        // Uses the same order as resolveValue, but for values, and ends with the fallback instead
        // of the key text.
        return preferred?.let { getEntry(preferred) }?.value.takeIf {it!=null}?:(old.let { getEntry(old) }?.value)?:fallback
    }

    fun lookupPair(field:TemplateField,ignore:String?): Pair<String?,Boolean>?{
        val key = field.key().normalize()
        // Returns null when the key is missing, which callers must tell apart from an entry that
        // is present but gives a null first value.
        if(!data.containsKey(key)) return null
        val entry = getEntry(key)
        if (entry == null) return if(field.isOptional || field.hasStatus(FieldStatus.UNLABELLED)) null else Pair(underscoresToSpaces(key),false)
        val value = entry.value
        val name = entry.name
        val format = entry.getFormat()
        // An excluded format with an ignore text wins over everything else; an optional field
        // gives its name and whether its format is INCLUDE_EVAL.
        return if(ignore!=null && format.isExclude()) Pair(ignore,false) else if(field.isOptional){
            Pair(name,format==FieldFormat.INCLUDE_EVAL)
        }else Pair(value?:if(field.hasStatus(FieldStatus.UNLABELLED))null else underscoresToSpaces(key),false)
    }

    /**
     * @param field The field.
     * @return The field name.
     */
    fun text(field: String): String? {
        val entry = getEntry(field)
        return entry?.name?: underscoresToSpaces(field)
    }

    /**
     * @param field The field.
     * @return The field value, or [default] if there is none.
     */
    fun formattedOrDefault(field: String, default: String?): String? {
        val value = getEntry(field)?.value
        return value?:default
    }

    /**
     * @param field The field.
     * @return The field value.
     */
    fun formatted(field: String): String? {
        return getEntry(field)?.value
    }

    /** The same as [formatted], [put], [putEntry] and a look-up in [keys], under the names the codec uses. */
    fun field(field: String): String? = formatted(field)

    fun set(field: String, value: String?): LocalisedFields = put(field, value)

    operator fun contains(field: String): Boolean = field in keys

    fun putField(field: String, entry: Entry): LocalisedFields = putEntry(field, entry)

    /**
     * @return An iterator over [.getKeys].
     */
    override fun iterator(): Iterator<String> {
        return data.keys.iterator()
    }

    /**
     * Passes the given target to the data binder.
     *
     * @return This object.
     */
    fun writeTo(bean: Any?): LocalisedFields {
        if (bean != null) holder.collectTargets(bean)
        return this
    }

    val keys: Set<String>
        /**
         * @return The field names.
         */
        get() = data.keys

    fun setLocaliser(localiser: Localiser?) {
        // Thrown by hand so that a Java caller passing null gets this message.
        if (localiser == null) throw NullPointerException("!localiser")
        require(locale == localiser.locale) { "$locale != ${localiser.locale}" }
        // A localiser can be set only once; setting the same one again just formats the entries
        // once more.
        check(this.localiser == null || this.localiser == localiser) { "${this.localiser} != $localiser" }
        this.localiser = localiser
        // Entries that are already localised are kept; raw entries are formatted now with the new
        // localiser.
        this.putAll(this.data)
    }

    fun getLocaliser(): Localiser? {
        return this.localiser
    }

    val isKnownLocale: Boolean
        get() = !unknownLocale

    fun isUnknownLocale(): Boolean {
        return unknownLocale
    }

    /**
     * Created on first use with no locking, so it must be first touched from a single thread.
     */
    val holder: DataBinder by lazy(LazyThreadSafetyMode.NONE){
        DataBinder(this)
    }

    override fun equals(other: Any?): Boolean {
        // Only locale and data are compared; transactionState, states and the localiser are
        // ignored.
        return other is LocalisedFields && (other === this || locale == other.locale && data == other.data)
    }

    /**
     * Stores the entry under the normalised field name, counting each change.
     *
     * @return This object.
     */
    fun putEntry(field: String, entry: Entry): LocalisedFields {
        val old = data.put(field.normalize(), entry)
        // Uses Entry.equals, so storing an equal entry again does not raise the count.
        if(old != entry){
            changeCount++
        }
        return this
    }

    override fun hashCode(): Int {
        return Objects.hash(locale, data)
    }

    override fun toString(): String {
        return "$locale${if (localiser == null) "*" else ""}:$transactionState=$data"
    }

    class Entry @JvmOverloads constructor (
        name: Any?,
        value: Any?,
        localised: Boolean,
        format: FieldFormat = FieldFormat.INCLUDE
    ) {
        val isLocalised: Boolean
        val rawName: Any?
        val rawValue: Any?
        private var format:FieldFormat = format
        private val nameText: String?
        private val valueText: String?

        @JvmOverloads
        constructor(name: Any?, value: Any?, format: FieldFormat = FieldFormat.INCLUDE) :
                this(name, value, value is CharSequence, format)

        @JvmOverloads
        constructor(value: Any?, format: FieldFormat = FieldFormat.INCLUDE) : this(null, value, true, format)

        init {
            this.isLocalised = localised
            // A localised entry keeps only its text and a raw entry only its raw objects, so a raw
            // entry's name is null and its value is an empty string until it is formatted.
            this.rawName=if(localised) null else name
            this.rawValue=if(localised) null else value
            this.nameText=if(localised && name != null) name.toString() else null
            this.valueText = if(localised) (when(value){
                is String ->{
                    val s= value.trimText(true)
                    // Only a plain INCLUDE is upgraded, when the trimmed text carries a format
                    // marker; other formats are kept.
                    if(this.format==FieldFormat.INCLUDE&& s.hasFormatMarker()){
                        this.format=FieldFormat.INCLUDE_EVAL
                    }
                    s
                }
                else ->value?.toString()
            }) else ""
        }

        fun getFormat(): FieldFormat {
            return format
        }

        val name: String?
            get() = if (nameText.equals(NOT_AVAILABLE, ignoreCase = true)) "" else nameText
       
        
        val value: String?
            get() = if (valueText.equals(NOT_AVAILABLE, ignoreCase = true)) "" else valueText


        override fun equals(other: Any?): Boolean {
            return other is Entry && (other === this || name == other.name
                    && value == other.value
                    && isLocalised == other.isLocalised
                    && format == other.format)
        }

        override fun hashCode(): Int {
            // format is left out, which still agrees with equals because equal entries have equal
            // hashes.
            return Objects.hash(name, value, isLocalised)
        }

        override fun toString(): String {
            val text = if (isLocalised)  "$name=$value" else "$rawName?=$rawValue"
            return if(format.isExclude()) "$text*" else text
        }
    }

    fun getChangeCount():Int{
        return changeCount
    }
}
