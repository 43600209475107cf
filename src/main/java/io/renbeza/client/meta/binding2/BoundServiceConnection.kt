package io.renbeza.client.meta.binding2

import android.content.ComponentName
import android.os.IBinder
import io.renbeza.client.meta.util.Disposable
import io.renbeza.client.meta.util.Named

interface BoundServiceConnection : Disposable, Named {

    fun getBinder3(): IBinder

    /**
     * Both checks go through getBinder3() on every call, so they reflect the binder's state at
     * that moment.
     */
    fun isPingable() = getBinder3().pingBinder()
    fun isAlive() = getBinder3().isBinderAlive
    val connected: Boolean
    fun getComponentName(): ComponentName

}
