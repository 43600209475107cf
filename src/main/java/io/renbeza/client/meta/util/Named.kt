/*
 * Anything exposing a name string, as used by formatNamed and Lockable.
 */
package io.renbeza.client.meta.util

interface Named {

    val name: String

}
