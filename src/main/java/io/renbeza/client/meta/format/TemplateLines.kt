package io.renbeza.client.meta.format

import io.renbeza.client.meta.receipt.Group
import io.renbeza.client.meta.receipt.Trait

/** Lines of a template, iterable as [Trait]s. */
interface TemplateLines : Iterable<Trait>
{
    /** Returns the lines of this template. */
    fun lines(): MutableList<Trait>

    /** Returns the group of this template. */
    fun template(): Group
}
