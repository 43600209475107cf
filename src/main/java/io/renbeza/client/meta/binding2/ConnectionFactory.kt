package io.renbeza.client.meta.binding2

import android.content.ComponentName
import android.os.IBinder

internal interface ConnectionFactory<C : BoundServiceConnection> {

    /**
     * The connection over the [service] binder the bound service delivered.
     */
    fun createConnection(connector: ServiceConnector<C>, remoteName: ComponentName, service: IBinder): C

    /**
     * The exception a failed or lost bind is reported with; [connection] is the connection that was
     * lost, null when none was made, and [reason] the reason.
     */
    fun onBindFailure(connector: ServiceConnector<C>, remoteName: ComponentName, connection: C?, reason: Any?): Exception

}
