package io.renbeza.client.domain

import android.os.PersistableBundle

/** Data of the point of sale, carried with a transaction. */
typealias PosData = PersistableBundle

/** What carries point-of-sale data. */
interface Pos {
    /**
     * PosData is PersistableBundle, so only values a PersistableBundle can hold fit.
     */
    val posData: PosData?
}

/** What identifies a loyalty member, e.g. a [LoyaltyToken]. */
interface LoyaltyId
