package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.util.Version
import io.renbeza.client.meta.util.createVersion

internal object Versions {
    val V1_7 = createVersion(1, 7, 0)
    val V1_8 = createVersion(1, 8, 0)
    val V1_9_1 = createVersion(1, 9, 1)
    val V1_9_12 = createVersion(1, 9, 12)
    val V1_9_13 = createVersion(1, 9, 13)
    /**
     * These versions take their patch as a string, which keeps the leading zeros, as in "00".
     */
    val V2_2_00 = createVersion(2, 2, "00")
    val V2_4_20 = createVersion(2, 4, "20")

    /**
     * The payment app versions from which a feature is there: the newest known one for the
     * transaction features; for the config calls, the version from which ClientCapabilities makes
     * GetStore, GetStores and ConfigureRenbeza FULL.
     */
    fun storesVersion(): Version = V1_9_12
    fun storeReferenceVersion(): Version = V1_9_12
    fun configureVersion(): Version = V1_9_12
    fun tipping(): Version = V2_4_20
    fun surcharge(): Version = V2_4_20
    fun storeCard(): Version = V2_4_20
    fun languages(): Version = V2_4_20
    fun applicationIds(): Version = V2_4_20
    fun dcc(): Version = V2_4_20
    fun subscribedActive(): Version = V2_4_20

    /**
     * The app language, then the shorter switch-back timeout: the dispatcher checks them in this
     * order, so the first is the older one.
     */
    val APP_LANGUAGE = V2_2_00
    val SHORT_SWITCH_BACK = V2_4_20
}
