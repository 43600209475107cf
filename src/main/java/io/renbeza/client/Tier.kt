package io.renbeza.client

/**
 * Where something originates: in the client (LOCAL) or in the payment app (REMOTE).
 */
enum class Tier {
    LOCAL,
    REMOTE;

    /**
     * Anything that is not LOCAL counts as non-local, including any constant added later.
     */
    val local: Boolean get() = this == LOCAL
}
