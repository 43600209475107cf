/*
 * Kotlin shorthands for building credentials: each usernamePasswordOf forwards its arguments
 * unchanged to UsernamePassword.of, and plus attaches an unlock token.
 */
package io.renbeza.client.domain

import io.renbeza.client.RenbezaKey

/**
 * Lets credentials + token stand for withUnlockToken(token); the token may be null.
 */
operator fun RenbezaCredentials.plus(unlockToken: CharArray?): RenbezaCredentials =
    withUnlockToken(unlockToken)

fun usernamePasswordOf(
    username: CharArray?,
    encryptedPassword: ByteArray?,
    key: RenbezaKey?,
    clobber: Boolean = true,
    unlockToken: CharArray? = null
) = UsernamePassword.of(username, encryptedPassword, key, clobber, unlockToken)

/**
 * Same as the key variant, but names the key by a string.
 */
fun usernamePasswordOf(
    username: CharArray?,
    encryptedPassword: ByteArray?,
    name: String?,
    clobber: Boolean = true,
    unlockToken: CharArray? = null
) = UsernamePassword.of(username, encryptedPassword, name, clobber, unlockToken)

/**
 * Takes the password in plain characters with a key, and has no clobber flag.
 */
fun usernamePasswordOf(
    username: CharArray?,
    password: CharArray?,
    key: RenbezaKey?,
    unlockToken: CharArray? = null
) = UsernamePassword.of(username, password, key, unlockToken)

/**
 * Takes the password in plain characters with no key at all.
 */
fun usernamePasswordOf(
    username: CharArray?,
    password: CharArray?,
    clobber: Boolean = true,
    unlockToken: CharArray? = null
) = UsernamePassword.of(username, password, clobber, unlockToken)
