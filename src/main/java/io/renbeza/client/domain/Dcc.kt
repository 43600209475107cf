package io.renbeza.client.domain

import io.renbeza.client.Output

/** A dynamic currency conversion offer. */
interface Dcc : Output {

    /** The amount in the card holder's currency. */
    val amount: Amount
    val provider: String
    val exchangeRate: Double
    val exchangeRateSource: String
    val exchangeRateDate: Long
    /**
     * Nullable, while the rate and its source are always given.
     */
    val markup: Double?
}

/** A tip, possibly for an employee. */
interface Tip {
    val amount: Amount
    val employeeReference: EmployeeReference?
}
