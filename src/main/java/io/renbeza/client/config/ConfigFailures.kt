package io.renbeza.client.config

/**
 * Config failure codes occupy this inclusive range, 2000 to 2999.
 */
const val CONFIG_FAILURE_CODE_MIN = 2000
const val CONFIG_FAILURE_CODE_MAX = 2999
