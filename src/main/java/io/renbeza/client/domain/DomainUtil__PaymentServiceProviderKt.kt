/*
 * Adds componentN operators so `val (token, provider) = cardToken` and `val (id, name) = provider`
 * destructure, in that order.
 */
@file:JvmName("DomainUtil")
@file:JvmMultifileClass

package io.renbeza.client.domain

operator fun CardToken.component1(): String = this.token

operator fun PaymentServiceProvider.component1(): String = this.id

operator fun CardToken.component2(): PaymentServiceProvider = this.paymentServiceProvider

operator fun PaymentServiceProvider.component2(): String = this.name
