/*
 * Three integer state codes, numbered in order from 0 to 2.
 */
package io.renbeza.client.meta.dispatch

object StateCodes {

    const val IDLE: Int = 0

    const val ACTIVE: Int = 1

    const val DONE: Int = 2
}
