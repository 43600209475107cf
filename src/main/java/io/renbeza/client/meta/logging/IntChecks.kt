/*
 * Reports whether an Int is strictly above zero, so 0 is false.
 */
package io.renbeza.client.meta.logging

inline fun Int.isPositive(): Boolean = this > 0
