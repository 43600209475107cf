package io.renbeza.client.config

/**
 * Config failure codes occupy this inclusive range, 2000 to 2999.
 */
const val CONFIG_FAILURE_CODE_MIN = 2000
const val CONFIG_FAILURE_CODE_MAX = 2999

/**
 * Failure codes of the config module, named after the login states that end with them.
 */
object ConfigFailures {

    /**
     * The credentials given were not accepted.
     */
    const val INVALID_CREDENTIALS: Int = 2000

    /**
     * Renbeza is locked.
     */
    const val RENBEZA_LOCKED: Int = 2100

    /**
     * The login could not be completed.
     */
    const val INCOMPLETE: Int = 2200
}
