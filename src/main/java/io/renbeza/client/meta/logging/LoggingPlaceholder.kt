/*
 * Declares an empty class with no members or behaviour.
 */
package io.renbeza.client.meta.logging

class LoggingPlaceholder
