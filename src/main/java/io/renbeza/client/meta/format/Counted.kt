/*
 * Lets an implementer report a single integer through count().
 */
package io.renbeza.client.meta.format

interface Counted {
    fun count(): Int
}
