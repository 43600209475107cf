package io.renbeza.client.meta.util

// Helpers the dispatcher names on a Lockable and on any value. The callers take the lock themselves
// (as a ReentrantLock inside the block, or synchronized on it around the call).

fun Lockable.lockObject(): Any = lock

/**
 * Gives the same object as lockObject, so callers that synchronize on either one share one
 * monitor.
 */
fun Lockable.monitor(): Any = lock

/** Runs [block] for this holder and gives its result. */
fun <T> Lockable.execute(tag: Any? = null, block: () -> T): T = block()

/**
 * As with execute, the block runs directly on this thread and the caller does the locking.
 */
fun <T> Lockable.runGuarded(owner: Any? = null, block: () -> T): T = block()

fun <T> Lockable.runTask(tag: Any? = null, block: () -> T): T = block()

/** See [DisposalCheck.isDisposed]. */
fun Any?.isDisposed(checkResumed: Boolean = false): Boolean = DisposalCheck.isDisposed(this, checkResumed)

/** Whether the value is a number, boolean or character, which compare by value. */
fun Any.isScalar(): Boolean = this is Number || this is Boolean || this is Char
