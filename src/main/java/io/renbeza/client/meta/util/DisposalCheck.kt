package io.renbeza.client.meta.util

object DisposalCheck {

    /**
     * Whether the target is a disposed [Disposable]; targets that cannot be disposed give [ifUnknown].
     */
    fun isDisposed(target: Any?, ifUnknown: Boolean = false): Boolean =
        (target as? Disposable)?.disposed ?: ifUnknown

}

typealias DisposeUtil = DisposalCheck

/**
 * Same check as DisposalCheck.isDisposed, but the fallback must be passed because there is no
 * default here.
 */
fun Any?.disposeCheck(ifUnknown: Boolean): Boolean = DisposalCheck.isDisposed(this, ifUnknown)
