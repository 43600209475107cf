/*
 * Declares an empty Receipts class that has no members or behaviour.
 */
package io.renbeza.client.meta.format

class Receipts
