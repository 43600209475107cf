package io.renbeza.client.meta.binding2

import android.content.ComponentName
import android.os.IBinder

internal interface ConnectionFactory<C : BoundServiceConnection> {

    /**
     * The connection over the [binding] the bound service delivered.
     */
    fun createConnection(connection: ServiceConnector<C>, name: ComponentName, binding: IBinder): C

    /**
     * The exception a failed or lost bind is reported with; [remote] is the connection that was
     * lost, null when none was made, and [message] the reason.
     */
    fun onBindFailure(connection: ServiceConnector<C>, name: ComponentName, remote: C?, message: Any?): Exception

}
