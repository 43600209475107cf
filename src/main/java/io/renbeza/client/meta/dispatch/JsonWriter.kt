/*
 * Turns values into JSON text and collects named fields into one object in the json buffer.
 * appendValue passes each field to appendField, which calls formatValue and appends the resulting
 * text. formatValue picks a layout by the value's runtime type and calls itself for nested values,
 * so a Tip's Amount or a map entry is written by the same branches. buildValue closes the object,
 * and newBuilder gives a fresh writer of the same type for nested output.
 */
package io.renbeza.client.meta.dispatch

import android.content.ComponentName
import android.os.Build
import android.os.PersistableBundle
import io.renbeza.client.ChunkedList
import io.renbeza.client.ClientUtil
import io.renbeza.client.Output
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.CancellationPolicy
import io.renbeza.client.domain.CardToken
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.DccPolicy
import io.renbeza.client.domain.LoyaltyPolicy
import io.renbeza.client.domain.PaymentServiceProvider
import io.renbeza.client.domain.RefundPolicy
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.SurchargePolicy
import io.renbeza.client.domain.Tip
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.meta.format.LocalisedFields
import io.renbeza.client.meta.logging.quote
import io.renbeza.client.meta.model.Acquirer
import io.renbeza.client.domain.ReceiptToken
import io.renbeza.client.meta.util.ClientConfig
import io.renbeza.client.meta.util.EntryInfo
import io.renbeza.client.meta.util.Named
import java.util.ConcurrentModificationException
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Passes OutputTypes.JSON together with the given type to OutputBuilder, so a writer can report
 * another JSON-based output type while still producing this format.
 */
class JsonWriter(
        type: OutputType<String> = OutputTypes.JSON,
        json: StringBuilder? = null
) : OutputBuilder<String>(OutputTypes.JSON, type) {

    /**
     * Either the caller's StringBuilder or a new one, so a writer can append into an existing
     * buffer; every appendField call writes here.
     */
    @JvmField
    val json: StringBuilder = json ?: StringBuilder()

    override fun newBuilder(): JsonWriter {
        // The new writer gets only the type; it starts with its own empty buffer, not this one.
        return JsonWriter(type)
    }

    override fun appendValue(name: String?, value: Any?, ifNull: Boolean, alternate: Boolean): Boolean {
        // The first field, when the inherited state is 0, opens the object with "{", and later
        // fields are separated by ",". For example, appending name "a" with value 5 to an empty
        // writer adds {"a":5 and buildValue later adds the closing brace.
        return appendField(name, value, if (state == 0) "{" else ",", value is CharSequence, ifNull, alternate, false)
    }

    fun appendField(name: String?, value: Any?, prefix: String, quote: Boolean, ifNull: Boolean, alternate: Boolean, retry: Boolean): Boolean {
        // Length before the append, used to tell whether anything was written.
        val l = json.length

        try {
            // formatValue builds the whole text before append runs, so an attempt that throws
            // leaves json as it was and the retry does not write anything twice.
            json.append(formatValue(name, value, alternate, prefix = prefix, quote = quote, ifNull = ifNull))
        } catch (e: ConcurrentModificationException) {
            // the value changed while being formatted, so it is tried once more
            if (retry) throw e else appendField(name, value, prefix, quote, ifNull, alternate, true)
        }

        // False when formatValue returned an empty string, for example a null value with ifNull
        // false, meaning the field was left out.
        return l != json.length
    }

    fun formatIterable(value: Iterable<*>, ifNull: Boolean, alternate: Boolean): CharSequence? {
        // Elements are written without names, with no separator before the first and a comma
        // before each later one, so [1,"a"] becomes [1,"a"].
        val builder = StringBuilder("[")

        value.forEachIndexed { i, o2 ->
            builder.append(formatValue(null, o2, alternate, index = i, prefix = if (i == 0) "" else ","))
        }

        // Only "[" present means no element text was added; the result is then "[]" if ifNull is
        // set, or null so the caller can drop the field.
        if (builder.length > 1 || ifNull) builder.append(']') else return null

        return builder
    }

    /**
     * Branches are tested in order and the first match wins, so a value that fits several types,
     * such as an enum that is also Named, takes the earlier layout. The result is prefix, then
     * "name": if a name is given, then the value. Nested calls pass an empty prefix and a null
     * name so that only the bare value comes back.
     */
    fun formatValue(name: String?, value: Any?, alternate: Boolean = false, index: Int? = null, prefix: String = ",", quote: Boolean = value is CharSequence, ifNull: Boolean = true): String {
        var o = value

        if (o == null) {
            // With ifNull false a null value gives an empty string, which appendField reads as
            // "nothing written".
            if (ifNull) o = "null" else return ""
        } else if (o is String && ClientUtil.notAvailable(o)) {
            // A string that ClientUtil marks as not available is wrapped in quotes as it stands,
            // without quote(), or dropped when ifNull is false.
            if (ifNull) o = """"$o"""" else return ""
        } else if (o is StatsOutput) {
            o = builder(o, alternate, index).build()
        } else if (o is OutputBuilder<*>) {
            // A nested JSON writer's text is used as it is; other builders' output is formatted
            // again with an empty prefix, so the prefix and name are added only once, by this call.
            o = if (o is JsonWriter) o.build() else formatValue(null, o.build(), alternate, index, "")
        } else if (o is Output) {
            // Output values write themselves for this writer's type, with the same alternate flag
            // and index.
            o = o.toOutput(type, alternate, index, null, null)
        } else if (o is Throwable) {
            // The exception's toString text is forced to be quoted, so it ends up as a JSON
            // string.
            o = formatValue(null, o.toString(), alternate, index, "", quote = true, ifNull = ifNull)
        } else if (o is Country) {
            // The language goes through formatValue with an empty prefix and no name, so only its
            // formatted value follows the key.
            var s = """{"alpha2":"${o.alpha2}","alpha3":"${o.alpha3}","numeric":${o.numeric},"language":""" + formatValue(null, o.language, prefix = "")
            val d = formatCountry(o)
            // The display text is quoted, and an absent display leaves the key out.
            if (d != null) s += ",\"display\":" + d.quote() + "}" else s += "}"
            o = s
        } else if (o is Currency) {
            var s = """{"code":"${o.currencyCode}""""
            // Currency.getNumericCode exists only from API 24, so older devices leave out
            // "numeric".
            if (Build.VERSION.SDK_INT > 23) s += ""","numeric":${o.numericCode}"""
            val d = formatCurrency(o)
            if (d != null) s += ",\"display\":" + d.quote() + "}" else s += "}"
            o = s
        } else if (o is Date) {
            // time is the epoch millisecond count, timeUtc is formatted by
            // ClientConfig.timeFormat, and timeLocal is the quoted Date.toString text.
            var s = """{"time":${o.time},"timeUtc":"${ClientConfig.timeFormat.format(o)}","timeLocal":${o.toString().quote()}"""
            val d = formatDate(o)
            if (d == null) s += "}" else s += ",\"display\":" + d.quote() + "}"
            o = s
        } else if (o is TimeZone) {
            var s = """{"id":"${o.id}""""
            // TimeZone.observesDaylightTime exists only from API 24, so older devices leave the
            // key out.
            if (Build.VERSION.SDK_INT >= 24) s += ""","observesDaylightTime":${o.observesDaylightTime()}"""
            val d = formatTimeZone(o)
            if (d != null) s += ",\"display\":" + d.quote() + "}" else s += "}"
            o = s
        } else if (o is Amount) {
            // value is written from the minor field as a bare number, and the currency is
            // formatted by the same dispatch.
            var s = """{"value":${o.minor},"currency":""" + formatValue(null, o.currency, prefix = "")
            val d = formatAmount(o)
            if (d != null) s += ",\"display\":\"$d\"}" else s += "}"
            o = s
        } else if (o is Tip) {
            var s = """{"amount":""" + formatValue(null, o.amount, prefix = "")
            val employeeReference = o.employeeReference

            if (employeeReference != null) {
                s += ""","employeeReference":""" + employeeReference.quote() + "}"
            } else {
                s += "}"
            }

            o = s
        } else if (o is Acquirer) {
            // When the id is available it is written with a trailing comma, so it sits before
            // "processor".
            val id = ClientUtil.ifAvailable(o.id) { """"id":"$it",""" }

            var s = """{${id ?: ""}"processor":"${o.processor}""""

            // name is left out when it repeats the processor's name.
            if (ClientUtil.available(o.name) && o.name != o.processor.name) {
                s += ""","name":"${o.name}""""
            }

            if (ClientUtil.available(o.acquirerTerminalId)) {
                s += ""","acquirerTerminalId":"${o.acquirerTerminalId}""""
            }


            if (ClientUtil.available(o.acquirerStoreId)) {
                s += ""","acquirerStoreId":"${o.acquirerStoreId}""""
            }


            s += "}"

            o = s
        } else if (o is DccPolicy) {
            // supported is written as a quoted string, or as JSON null when absent. For example,
            // derived true with supported null gives {"derived":true,"supported":null}.
            var s = """{"derived":${o.derived},"supported":${if (o.supported != null) """"${o.supported}"""" else null}"""

            // The processor is added only in alternate output and only when present; the same rule
            // holds for the other policy branches.
            if (alternate && o.processor != null) {
                s += ",\"processor\":\"${o.processor}\"}"
            } else {
                s += "}"
            }

            o = s
        } else if (o is SurchargePolicy) {
            var s = """{"derived":${o.derived},"supported":${if (o.supported != null) """"${o.supported}"""" else null}"""

            if (o.cardHolderConfirmation != null) {
                s += ",\"cardHolderConfirmation\":" + formatValue(null, o.cardHolderConfirmation, prefix = "")
            }

            if (alternate && o.processor != null) {
                s += ",\"processor\":\"${o.processor}\"}"
            } else {
                s += "}"
            }

            o = s
        } else if (o is LoyaltyPolicy) {
            var s = """{"derived":${o.derived},"supported":${if (o.supported != null) """"${o.supported}"""" else null}"""

            if (alternate && o.processor != null) {
                s += ",\"processor\":\"${o.processor}\"}"
            } else {
                s += "}"
            }

            o = s
        } else if (o is RefundPolicy) {
            var s = """{"derived":${o.derived},"linked":${if (o.linked != null) """"${o.linked}"""" else null}"""

            if (alternate && o.processor != null) {
                s += ",\"processor\":\"${o.processor}\"}"
            } else {
                s += "}"
            }

            o = s
        } else if (o is CancellationPolicy) {
            var s = """{"derived":${o.derived},"latest":${if (o.latest != null) """"${o.latest}"""" else null}"""

            if (o.deadline != null) {
                s += ",\"deadline\":" + formatValue(null, o.deadline, prefix = "")
            }

            if (o.interval != null) {
                // interval is written bare, with no quotes.
                s += ",\"interval\":" + o.interval
            }

            if (alternate && o.processor != null) {
                s += ",\"processor\":\"${o.processor}\"}"
            } else {
                s += "}"
            }

            o = s
        } else if (o is CancellationPolicy.Deadline) {
            o = """{"hour":${o.hour},"minute":${o.minute}}"""
        } else if (o is BatchType) {
            o = """"$o""""
        } else if (o is ChunkedList.Chunk) {
            // Every Chunk field is written bare, so all five keys are always present.
            o = """{"chunk":${o.chunk},"start":${o.start},"end":${o.end},"last":${o.last},"capped":${o.capped}}"""
        } else if (o is EntryInfo) {
            var s = """{"id":${o.id},"name":""" + formatValue(null, o.name, prefix = "")

            // These flags appear only when true, so a missing key means false.
            if (o.unexpected) s += ",\"unexpected\":true"
            if (o.main) s += ",\"main\":true"

            s += "}"

            o = s
        } else if (o is Scheme) {
            var s = """{"id":${o.id}"""

            s += if (ClientUtil.notAvailable(o.name))
                "}"
            else
                ",\"name\":\"${o.name}\"}"

            o = s
        } else if (o is ClientConfig) {
            // Each of the three times is turned into a Date and written in the nested Date layout,
            // with its display text if there is one.
            val server = formatValue(null, Date(o.serverTime()), prefix = "")
            val device = formatValue(null, Date(o.deviceTime()), prefix = "")
            val estimated = formatValue(null, Date(o.estimatedTime()), prefix = "")
            val timeZone = formatValue(null, o.timeZone(), prefix = "")

            o = """{"server":$server,"device":$device,"estimated":$estimated,"timeZone":$timeZone,"skew":${o.skew()}}"""
        } else if (o is RenbezaTargetApp) {
            var s = """{"packageName":"${o.packageName}","target":"${o.target}","app":"${o.app}""""
            // name and variant are added only when the variant is available.
            if (ClientUtil.notAvailable(o.variant)) s += "}" else s += ",\"name\":\"${o.name}\",\"variant\":\"${o.variant}\"}"

            o = s
        } else if (o is Locale) {
            o = """{"country":"${o.country}","language":"${o.language}"}"""
        } else if (o is LocalisedFields.Entry) {
            val name = o.name
            val value = o.value

            // An entry with neither name nor value becomes JSON null, and otherwise only the
            // fields present are written.
            o = if (name == null) {
                if (value == null) "null" else """{"value":${value.quote()}}"""
            } else {
                if (value != null) """{"name":${name.quote()},"value":${value.quote()}}""" else """{"name":${name.quote()}}"""
            }
        } else if (o is PaymentServiceProvider) {
            var s = """{"id":"${o.id}""""

            s += if (ClientUtil.notAvailable(o.name))
                "}"
            else
                ",\"name\":\"${o.name}\"}"

            o = s
        } else if (o is CardToken) {
            o = """{"token":"${o.token}","provider":""" + formatValue(null, o.provider, prefix = "") + "}"
        } else if (o is ReceiptToken) {
            o = """{"token":"${o.token}","scheme":""" + formatValue(null, o.scheme, prefix = "") + "}"
        } else if (o is Pair<*, *>) {
            val first = o.first
            val second = o.second

            val f = if (first == null) null else """"name":""" + formatValue(null, first, prefix = "")
            val s = if (second == null) null else """"value":""" + formatValue(null, second, prefix = "")

            // A Pair becomes {"name":…,"value":…} with absent sides left out. Pair("k", null)
            // gives {"name":"k"}, and two nulls give null.
            if (first == null && second == null) o = "null" else if (first == null) o = "{$s}" else if (second == null) o = "{$f}" else o = "{$f,$s}"

        } else if (o is ComponentName) {
            val packageName = o.packageName
            val className = o.className

            o = """{"packageName":"$packageName","className":"$className"}"""
        } else if (o is Named) {
            // Named is tested before Enum, so an enum that is also Named is written by its name
            // field.
            o = """"${o.name}""""
        } else if (o is Enum<*>) {
            o = """"${o.name}""""
        } else if (o is Class<*>) {
            o = """"${o.name}""""
        } else if (o is Collection<*>) {
            o = formatIterable(o, ifNull, alternate) ?: return ""
        } else if (o is Array<*>) {
            o = formatIterable(o.asList(), ifNull, alternate) ?: return ""
        } else if (o is IntArray) {
            // Primitive arrays are boxed through asList so that each element goes through
            // formatValue like a list element would.
            o = formatIterable(o.asList(), ifNull, alternate) ?: return ""
        } else if (o is LongArray) {
            o = formatIterable(o.asList(), ifNull, alternate) ?: return ""
        } else if (o is ByteArray) {
            o = formatIterable(o.asList(), ifNull, alternate) ?: return ""
        } else if (o is ShortArray) {
            o = formatIterable(o.asList(), ifNull, alternate) ?: return ""
        } else if (o is DoubleArray) {
            o = formatIterable(o.asList(), ifNull, alternate) ?: return ""
        } else if (o is CharArray) {
            o = formatIterable(o.asList(), ifNull, alternate) ?: return ""
        } else if (o is BooleanArray) {
            o = formatIterable(o.asList(), ifNull, alternate) ?: return ""
        } else if (o is Map<*, *>) {
            val builder = StringBuilder()

            for ((i, e) in o.entries.withIndex()) {
                val k = e.key
                val v = e.value

                // Keys are turned into names with toString, and the first entry's "{" prefix opens
                // the object, so an empty map adds no text in the loop.
                builder.append(formatValue(k.toString(), v, alternate, index = i, prefix = if (i == 0) "{" else ","))
            }

            // Empty map: "{}" when ifNull is set, otherwise an empty string so the field is
            // dropped.
            if (builder.isNotEmpty()) builder.append('}') else if (ifNull) builder.append("{}") else return ""

            o = builder
        } else if (o is PersistableBundle) {
            val builder = StringBuilder()

            for ((i, key) in o.keySet().withIndex()) {
                val value = o.get(key)

                // Same layout as the Map branch, reading each key's value from the bundle.
                builder.append(formatValue(key, value, alternate, index = i, prefix = if (i == 0) "{" else ","))
            }

            if (builder.isNotEmpty()) builder.append('}') else if (ifNull) builder.append("{}") else return ""

            o = builder
        } else if (o is CharSequence) {
            // Plain character sequences are escaped and quoted by quote().
            o = o.quote()
        } else if (quote) {
            // Any other value is written with toString. The quote flag wraps it in double quotes,
            // so 5 gives "5" instead of 5.
            o = """"$o""""
        }

        if (name == null) return prefix + o else return prefix + """"$name":""" + o
    }

    override fun buildValue(): String {
        // With no fields appended, the buffer gets its opening brace here, so an empty writer
        // builds "{}".
        if (json.isEmpty()) json.append('{')
        return json.append('}').toString()
    }

    override fun toString(): String {
        // Shows the output type and the raw buffer, which may still be missing its closing brace.
        return """${type}=${json}"""
    }
}
