/*
 * Lets a Privilege be destructured into its name and its unknown value.
 */
package io.renbeza.client

operator fun Privilege.component1() = name

operator fun Privilege.component2() = unknown
