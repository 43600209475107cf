package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Node
import io.renbeza.client.meta.receipt.ReceiptLayout
import io.renbeza.client.meta.receipt.Trait
import java.io.IOException

/**
 * A receipt template that cannot be read or printed. The cause may be set once (initCause).
 */
open class TemplateException(message: String?) : IOException(message)

/**
 * Template text that does not parse: [message] at [line] (1-based) and column [start] of [input],
 * in [node] or its [trait]; [expected] are the characters that would have been read there.
 */
class ParseException(message: String, input: CharSequence, line: Int, start: Int, node: Node?, trait: Trait? = null, vararg expected: Char) :
    TemplateException("$message at $line:${start + 1}" + (if (expected.isEmpty()) "" else ", expected one of '${expected.concatToString()}'") +
            (trait?.let { ", trait ${it.name}" } ?: "") + (node?.let { " in ${it.javaClass.simpleName}" } ?: "") + ": $input")

/** A receipt that cannot be laid out, such as a row wider than the receipt. */
class FormatException(message: String?) : TemplateException(message)

/**
 * A receipt template: its [parser], the [root] layout parsed from the default text (null without
 * one), the id of that layout and the [provider] of the layouts of other ids.
 */
class Template(
    val parser: TemplateParser,
    val root: ReceiptLayout?,
    val defaultId: TemplateId?,
    val provider: TemplateRenderer?,
)
