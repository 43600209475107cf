package io.renbeza.client.meta.activity

import android.app.ActivityManager
import android.content.ComponentName
import io.renbeza.client.meta.util.AppContext

/**
 * Tells whether the POS app is in the foreground, before the dispatcher brings an activity of it
 * back to the front.
 */
internal class ActivityCheck(private val context: AppContext) {

    /**
     * Whether this process runs in the foreground, so [activity] of this app needs no launch.
     */
    fun isForeground(activity: ComponentName, reason: String): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills the info for the calling process only; only IMPORTANCE_FOREGROUND
        // counts, so a process that is merely visible reads as not in the foreground.
        ActivityManager.getMyMemoryState(state)
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    override fun toString(): String = "ActivityCheck[$context]"
}
