package io.renbeza.client.meta.model

/** An entry whose compatibility is combined with others, see [combineMapped]. */
internal interface CompatibilityEntry
