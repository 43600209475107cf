package io.renbeza.client.meta.util

object ExceptionFinder {

    /**
     * Sets [cause] as the cause of [throwable]; a null cause leaves it unset.
     */
    fun attachCause(throwable: Throwable, cause: Throwable?) {
        if (cause != null) throwable.initCause(cause)
    }

    /**
     * Whether [throwable] or one of its causes is a [type].
     */
    fun <T : Throwable> isOfType(throwable: Throwable?, type: Class<T>): Boolean {
        // The seen set ends the walk on a cause chain that loops back on itself; without it the
        // loop would never end.
        val seen = HashSet<Throwable>()
        var current = throwable
        while (current != null && seen.add(current)) {
            if (type.isInstance(current)) return true
            current = current.cause
        }
        return false
    }

}
