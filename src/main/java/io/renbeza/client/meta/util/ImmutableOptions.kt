package io.renbeza.client.meta.util

/**
 * Marks options that do not change after construction.
 */
interface ImmutableOptions
