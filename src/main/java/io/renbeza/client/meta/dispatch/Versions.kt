package io.renbeza.client.meta.dispatch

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
}
