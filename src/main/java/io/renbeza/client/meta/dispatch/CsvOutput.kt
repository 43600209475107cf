/*
 * Builds one CSV row of quoted cells and a parallel list of header names, with one name for each
 * cell that was given a name. Values come in through the overriding appendValue, which picks the
 * leading separator and retries once after a concurrent modification. The other appendValue breaks
 * each value down by type into dotted-name sub-cells, and collection elements are joined with the
 * coll delimiter. Nested statistics are rendered by child builders from nest, whose text and
 * prefixed names are copied into this one. For a header-writing builder, buildValue runs last and
 * puts the separator hint and the header row in front of the data.
 */
package io.renbeza.client.meta.dispatch

import android.content.ComponentName
import android.os.Build.VERSION.SDK_INT
import android.os.PersistableBundle
import io.renbeza.client.ChunkedList
import io.renbeza.client.ClientUtil
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.DccPolicy
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.SurchargePolicy
import io.renbeza.client.domain.Tip
import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.model.Acquirer
import io.renbeza.client.domain.ReceiptToken
import io.renbeza.client.meta.util.ClientConfig
import io.renbeza.client.meta.util.Named
import java.util.ConcurrentModificationException
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * @property sep Character delimiting fields.
 * @property coll Character delimiting field collection.
 */
class CsvOutput(type: OutputType<String>, sep: String, coll: String, private val headers: Boolean, private val namePrefix: String?) : OutputBuilder<String>(OutputTypes.CSV, type) {

    /**
     * Row text as it grows. Each cell is written as its leading separator followed by the quoted
     * value, or by nothing when the value is null.
     */
    private val buffer = StringBuilder()
    /**
     * Header names in cell order, already carrying namePrefix. The rollback in appendValueSafely
     * truncates this list and buffer together.
     */
    private val fields = arrayListOf<String>()

    /**
     * Both delimiters are validated as the properties initialise, before the init block compares
     * them.
     */
    private val sep = sep.also { checkSeparator("sep", it) }
    private val coll = coll.also { checkSeparator("coll", it) }

    init {
        // Equal delimiters would make the boundary between two list elements look the same as the
        // boundary between two fields.
        if (sep == coll) {
            throw IllegalArgumentException("sep = <$sep> != coll: <$coll>").withStackTrace()
        }
    }

    /**
     * Only an unindexed output or the one with index 0 writes the header, so index 1 and later
     * produce bare data rows. Each single-character delimiter becomes a one-character string.
     */
    constructor(type: OutputType<String> = OutputTypes.CSV, index: Int?, sep: Char = ',', coll: Char = '|') : this(type, sep.toString(), coll.toString(), index == null || index == 0, null)

    /**
     * Child builder used by nest: it has the same type and delimiters, never writes a header, and
     * prefixes every field name with name.
     */
    constructor(builder: CsvOutput, name: String?) : this(builder.type, builder.sep, builder.coll, false, name)

    /**
     * Writes value as one cell after this builder's field separator, without the type breakdown
     * that appendValue does.
     */
    fun appendNamed(name: String?, value: Any?) {
        appendField(name, sep, value)// field names are not joined with collSeparator
    }

    /**
     * sep goes only before the first cell. The follow-on cells of a composite always use this.sep,
     * so inside a list an element's first cell follows coll and its other cells follow the normal
     * separator. Nested calls leave ifNull false, so a null sub-value adds no cell at all.
     */
    fun appendValue(name: String?, value: Any?, sep: String = this.sep, ifNull: Boolean = false, alternate: Boolean = false, index: Int? = null) {
        when (value) {
            // A null value adds nothing unless ifNull asks for a literal "null" cell.
            null -> if (ifNull) appendField(name, sep, "null")
            is StatsOutput -> appendValue(null, nest(name, value, index = index), sep, false, alternate, index)// lists nested values without a header
            is CsvOutput -> {
                // The child's finished text is copied in after sep. The child has already prefixed
                // its own names, so with a null name they are taken as they are.
                buffer.append(sep).append(value.build())
                // Example: namePrefix "p" and name "x" give "p.x", so a child field "amount" is
                // recorded as "p.x.amount".
                val groupName = if (name == null) null else namePrefix?.let { "$it.$name" } ?: name
                if (groupName == null) fields.addAll(value.fields) else value.fields.forEach { fields.add("$groupName.$it") }
            }
            is Output -> appendField(name, sep, value.toOutput(type, alternate, index, null, null))
            is Throwable -> appendField(name, sep, value.toString())
            is Country -> {
                // A Country spans alpha2, alpha3, numeric, language and display cells; only the
                // first of them uses the sep passed in.
                appendField("$name.alpha2", sep, value.alpha2)
                appendField("$name.alpha3", this.sep, value.alpha3)
                appendField("$name.numeric", this.sep, value.numeric)
                appendValue("$name.language", value.language)
                // When the formatter returns null, the display cell is dropped by leaving
                // appendValue early. The same happens for the other display cells below, and in
                // each case nothing else follows in the branch.
                appendField("$name.display", this.sep, formatCountry(value) ?: return)
            }
            is Currency -> {
                appendField("$name.code", sep, value.currencyCode)
                // The numeric code is written only above API 23, so the number of Currency cells
                // depends on the device's SDK level.
                if (SDK_INT > 23) appendField("$name.numeric", this.sep, value.numericCode)
                appendField("$name.display", this.sep, formatCurrency(value) ?: return)
            }
            is Date -> {
                appendField("$name.time", sep, value.time)
                appendField("$name.timeUtc", this.sep, ClientConfig.timeFormat.format(value))
                appendField("$name.timeLocal", this.sep, value.toString())
                appendField("$name.display", this.sep, formatDate(value) ?: return)
            }
            is TimeZone -> {
                appendField("$name.id", sep, value.id)
                if (SDK_INT > 24) appendField("$name.observesDaylightTime", this.sep, value.observesDaylightTime())
                appendField("$name.display", this.sep, formatTimeZone(value) ?: return)
            }
            is Amount -> {
                appendField("$name.value", sep, value.minor)
                // The currency goes through the Currency branch and adds its own code, numeric and
                // display cells under "$name.currency".
                appendValue("$name.currency", value.currency)
                appendField("$name.display", this.sep, formatAmount(value) ?: return)
            }
            is Tip -> {
                appendValue("$name.amount", value.amount, sep)
                appendField("$name.employeeReference", this.sep, value.employeeReference)
            }
            is Acquirer -> {
                appendField("$name.processor", sep, value.processor)
                appendField("$name.name", this.sep, value.name)
                appendField("$name.acquirerTerminalId", this.sep, ClientUtil.nullIfNotAvailable(value.acquirerTerminalId))
                appendField("$name.acquirerStoreId", this.sep, ClientUtil.nullIfNotAvailable(value.acquirerStoreId))
                appendField("$name.id", this.sep, ClientUtil.nullIfNotAvailable(value.id))
            }
            is DccPolicy -> appendField("$name.supported", sep, value.supported)
            is SurchargePolicy -> {
                appendField("$name.supported", sep, value.supported)
                appendField("$name.cardHolderConfirmation", this.sep, value.cardHolderConfirmation)
            }
            is LoyaltyPolicy -> appendField("$name.supported", sep, value.supported)
            is RefundPolicy -> appendField("$name.linked", sep, value.linked)
            is CancellationPolicy -> {
                appendField("$name.latest", sep, value.latest)
                appendField("$name.interval", this.sep, value.interval)
                appendValue("$name.deadline", value.deadline)
            }
            is CancellationPolicy.Deadline -> {
                appendField("$name.hour", sep, value.hour)
                appendField("$name.minute", this.sep, value.minute)
            }
            is ChunkedList.Chunk -> {
                appendField("$name.chunk", sep, value.chunk)
                appendField("$name.start", this.sep, value.start)
                appendField("$name.end", this.sep, value.end)
                appendField("$name.last", this.sep, value.last)
                appendField("$name.capped", this.sep, value.capped)
            }
            is Locale -> {
                appendField("$name.country", sep, value.country)
                appendField("$name.language", this.sep, value.language)
            }
            is LocalisedFields.Entry -> {
                appendField("$name.name", sep, value.name)
                appendField("$name.value", this.sep, value.value)
            }
            is ReceiptToken -> {
                appendField("$name.token", sep, value.token)
                appendValue("$name.scheme", value.scheme)
            }
            is CardToken -> {
                appendField("$name.token", sep, value.token)
                appendValue("$name.paymentServiceProvider", value.provider)
            }
            is Scheme -> {
                appendField("$name.id", sep, value.id)
                appendField("$name.name", this.sep, value.name)
            }
            is ClientConfig -> {
                // Only the first sub-value inherits sep; the rest fall back to this.sep through
                // appendValue's default.
                appendValue("$name.server", Date(value.serverTime()), sep)
                appendValue("$name.device", Date(value.deviceTime()))
                appendValue("$name.estimated", Date(value.estimatedTime()))
                appendValue("$name.timeZone", value.timeZone())
                appendField("$name.skew", this.sep, value.skew())
            }
            is RenbezaTargetApp -> {
                appendField("$name.packageName", sep, value.packageName)
                appendField("$name.name", this.sep, value.name)
                appendField("$name.variant", this.sep, value.variant)
                appendField("$name.target", this.sep, value.target)
                appendField("$name.app", this.sep, value.app)
            }
            is Pair<*, *> -> {
                // Either half of a Pair may itself be composite and is then broken down under
                // name.name or name.value.
                appendValue("$name.name", value.first, sep)
                appendValue("$name.value", value.second)
            }
            is ComponentName -> {
                appendField("$name.packageName", sep, value.packageName)
                appendField("$name.className", this.sep, value.className)
            }
            is Named -> appendField(name, sep, value.name)
            is Enum<*> -> appendField(name, sep, value.name)
            is Class<*> -> appendField(name, sep, value.name)
            is Collection<*> -> appendIterable(name, value, sep, alternate)
            is Array<*> /* Object[] */ -> appendIterable(name, value.asList(), sep, alternate)
            is IntArray -> appendIterable(name, value.asList(), sep, alternate)
            is LongArray -> appendIterable(name, value.asList(), sep, alternate)
            is ByteArray -> appendIterable(name, value.asList(), sep, alternate)
            is ShortArray -> appendIterable(name, value.asList(), sep, alternate)
            is DoubleArray -> appendIterable(name, value.asList(), sep, alternate)
            is CharArray -> appendIterable(name, value.asList(), sep, alternate)
            is BooleanArray -> appendIterable(name, value.asList(), sep, alternate)
            is Map<*, *> -> appendIterable(name, value.entries, sep, alternate)
            is PersistableBundle -> appendIterable(name, buildMap { value.keySet().forEach { put(it, value.get(it)) } }.entries, sep, alternate)
            else -> appendField(name, sep, value)
        }
    }

    fun appendIterable(name: String?, data: Iterable<*>, sep: String, alternate: Boolean) {
        // The first element carries the name and the outer separator, and later elements get no
        // name and coll. Example: ids = [1, 2, 3] written after earlier cells gives ,"1"|"2"|"3"
        // with the single header "ids". An empty iterable adds no cell and no header.
        data.forEachIndexed { i, e -> appendValue(if (i == 0) name else null, e, if (i == 0) sep else coll, alternate = alternate, index = i) }
    }

    fun appendField(name: String?, sep: String, value: Any?) {
        buffer.append(sep).also {
            // quote the value on a single line, doubling embedded quotes
            if (value != null) {
                // Control characters become spaces, runs of whitespace collapse to one space, and
                // both ends are trimmed. Example: He said "hi" followed by a newline becomes "He
                // said ""hi""" including the outer quotes.
                it.append('"').append(value.toString().replace("\n|\r|\t|\b".toRegex(), " ").replace("\\s+".toRegex(), " ").trim().replace("\"", "\"\"")).append('"')
            }
        }
        // Unnamed cells, such as the later list elements, add text but no header entry, so there
        // can be fewer names than cells.
        if (name != null) {
            fields.add(if (namePrefix != null) "$namePrefix.$name" else name)
        }
    }

    /**
     * indexes holds the field count and buffer length taken by the caller before the first
     * attempt, so a rollback always returns to the state before this value. Returns true when any
     * text or name was added.
     */
    fun appendValueSafely(name: String?, value: Any?, sep: String, ifNull: Boolean, alternate: Boolean, retry: Boolean, indexes: Pair<Int, Int>): Boolean {
        val before = buffer.length + fields.size
        try {
            appendValue(name, value, sep, ifNull, alternate)
        } catch (e: ConcurrentModificationException) {
            // On the second ConcurrentModificationException the exception is passed on to the
            // caller.
            if (retry) throw e
            val (fieldCount, length) = indexes
            // roll back the partial attempt and try once more
            fields.subList(fieldCount, fields.size).clear()
            buffer.delete(length, buffer.length)
            appendValueSafely(name, value, sep, ifNull, alternate, true, indexes)
        }
        return before != buffer.length + fields.size
    }

    /**
     * The first value in an empty builder gets no leading separator, so the row never starts with
     * one.
     */
    override fun appendValue(name: String?, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean =
        appendValueSafely(name, value, if (fields.isEmpty() && buffer.isEmpty()) "" else sep, ifNull, alternate, false, fields.size to buffer.length)

    /**
     * The child gets this builder's prefix joined to name, and output writes into it at once.
     * appendValue's CsvOutput branch then copies the child in.
     */
    fun nest(name: String?, output: StatsOutput? = null, alternate: Boolean = false, index: Int? = null): CsvOutput {
        val groupName = if (name == null) null else namePrefix?.let { "$it.$name" } ?: name
        return CsvOutput(this, groupName).apply { output?.buildOutput(this, alternate, index) }
    }

    override fun newBuilder() = nest(null)

    /**
     * The inserts change buffer itself, so a second call would prepend the hint and the header
     * again. With sep "," the text is a blank line, then sep=, then the names joined by commas,
     * then the data.
     */
    override fun buildValue(): String {
        // prepend the header row and the separator hint
        if (headers) buffer.insert(0, fields.joinToString(sep, postfix = "\n")).insert(0, "\nsep=$sep\n")
        return buffer.toString()
    }

    /**
     * Returns the header list itself, not a copy.
     */
    val names: List<String> get() = fields

    /**
     * Shows only the data; the header rows are added only by buildValue.
     */
    override fun toString() = "$type=$buffer"

    /**
     * Rejects the double quote, which encloses every value, as well as # and =. Any other string
     * passes, including multi-character ones.
     */
    fun checkSeparator(name: String, chars: String) {
        when (chars) {
            "#", "=", "\"" -> throw IllegalArgumentException("$name != <$chars>").withStackTrace()
        }
    }

}
