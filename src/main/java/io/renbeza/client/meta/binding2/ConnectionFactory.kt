package io.renbeza.client.meta.binding2

import android.content.ComponentName
import android.os.IBinder

interface ConnectionFactory<C : BoundServiceConnection> {

    /**
     * The binder is nullable, so implementations must handle a connection that delivered no
     * binder.
     */
    fun createConnection(connection: ServiceConnector<C>, name: ComponentName, binding: IBinder?): C
    fun createFailure(connection: ServiceConnector<C>, name: ComponentName, remote: C?, message: Any?): Exception

}
