/*
 * Lets an object report whether it has been disposed, which DisposalCheck.isDisposed reads.
 */
package io.renbeza.client.meta.util

interface Disposable {

    /**
     * True once disposed; objects without this interface get the caller's ifUnknown answer.
     */
    val disposed: Boolean

}
