/*
 * Defines the default currency code, an ISO 4217 code, for the samples.
 */
package io.renbeza.client.samples

const val DEFAULT_CURRENCY = "DKK"
