/*
 * A Named object exposing the object to synchronize on.
 */
package io.renbeza.client.meta.util

interface Lockable: Named {

    val lock: Any

}
