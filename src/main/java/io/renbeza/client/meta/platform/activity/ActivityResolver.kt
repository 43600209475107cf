package io.renbeza.client.meta.platform.activity

import android.app.Activity
import android.content.Context

/**
 * The activities of the POS app of one type, as the client manager knows them.
 */
internal class ActivityHolder(val context: Context, val type: Class<out Activity>) {
    /**
     * Package name and simple class name, e.g. "com.example.pos:MainActivity"; a nested class
     * shows only its own simple name.
     */
    override fun toString(): String = "${context.packageName}:${type.simpleName}"
}

internal object ActivityResolver {

    /** The holder of the activities of [type] in the app of [context]. */
    fun resolve(context: Context, type: Class<out Activity>): Any = ActivityHolder(context, type)
}
