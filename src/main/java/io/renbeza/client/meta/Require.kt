package io.renbeza.client.meta

import io.renbeza.client.Privileges

/**
 * The privileges an action, call or parameter requires; read at runtime from the action types.
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class Require(vararg val privileges: Privileges)
