package io.renbeza.client.meta.binding2

import android.content.ComponentName
import android.os.IBinder
import io.renbeza.client.meta.util.Disposable
import io.renbeza.client.meta.util.Named

interface BoundServiceConnection : Disposable, Named {

    val binder: IBinder

    /**
     * Both checks go through binder on every call, so they reflect the binder's state at
     * that moment.
     */
    fun isPingable() = binder.pingBinder()
    fun isAlive() = binder.isBinderAlive
    val connected: Boolean
    fun getComponentName(): ComponentName

}
