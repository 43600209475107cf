/*
 * Under the Java class name IntegratorUtil, keeps the deprecated AppData alias of PosData and lets
 * an Integrator be destructured into four values.
 */
@file:JvmName("IntegratorUtil")

package io.renbeza.client.domain

@Deprecated("As of 1.4.0, use PosData", ReplaceWith("PosData"))
typealias AppData = PosData

/**
 * Destructuring order is id, merchant, secret, environment.
 */
operator fun Integrator.component1() = this.id

operator fun Integrator.component2() = this.merchant

operator fun Integrator.component3() = this.secret

operator fun Integrator.component4() = this.environment
