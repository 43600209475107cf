package io.renbeza.payapp

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import io.renbeza.client.CallerCallback
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.FailureHandler
import io.renbeza.client.Renbeza
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RequestHandler
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.meta.binding2.ServiceConnector
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Hosts the payment-app stand-in under Robolectric: package [PACKAGE] (the SDK's default app)
 * offers [PayAppService] for the action of ServiceConnector.CLIENT_SERVICE, and the SDK's bind
 * (that action, set to that package) gets the service's binder.
 */
object PayAppHost {

    /**
     * Must be the package the SDK binds by default, or the bind finds nothing.
     */
    const val PACKAGE = "io.renbeza"

    fun install(): PayAppService {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(PACKAGE, PayAppService::class.java.name)
        val intent = Intent(ServiceConnector.CLIENT_SERVICE.action).setPackage(PACKAGE)
        // The service is created first, so its onBind binder can be registered for the bind.
        val service = Robolectric.buildService(PayAppService::class.java, intent).create().get()
        // Adding the component and its intent filter lets a query for the action find the service.
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(intent.action))
        // bindService for this intent then gets this component and binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        // As on a device: unbinding does not call onServiceDisconnected (Robolectric does by default).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        return service
    }

    /** Runs the main looper (where the service answers), its clock with the real one, until [done] or [timeoutMs] passed. */
    fun idleUntil(timeoutMs: Long = 10000L, done: () -> Boolean) {
        // The deadline uses the wall clock, because the looper's clock is advanced separately.
        val deadline = System.currentTimeMillis() + timeoutMs
        // done is checked before the first idle, so an answer already there returns at once. On
        // timeout this just returns, and callers check the result.
        while (!done() && System.currentTimeMillis() < deadline) {
            // Advancing the looper by 5 ms and sleeping 5 ms keeps looper time in step with real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
    }

    /** The options an app makes its client with. */
    fun clientOptions(failureHandler: FailureHandler? = null, requestHandler: RequestHandler? = null) = ClientOptions(RuntimeEnvironment.getApplication(),
        Integrator("integrator", "merchant", intArrayOf(1, 2, 3), IntegratorEnvironment.KotlinEnvironment(), RenbezaTarget.SANDBOX),
        failureHandler = failureHandler, requestHandler = requestHandler)

    /** A new client of the app, as an app makes it. */
    fun newClient(failureHandler: FailureHandler? = null, requestHandler: RequestHandler? = null): Client = Renbeza.newClient(clientOptions(failureHandler, requestHandler))

    /** A new client, connected to the stand-in (installed first). */
    fun connectedClient(failureHandler: FailureHandler? = null, requestHandler: RequestHandler? = null): Client {
        // Installed before connecting, so the bind finds the service.
        install()
        val client = newClient(failureHandler, requestHandler)
        // Only success matters here, so the capabilities are taken as Any and not kept.
        val (capabilities, failure) = call<Any> { callback -> client.clientManager.connect("test") { c, f -> callback.invoke(c, f) } }
        // Null capabilities means connect failed, and the failure goes into the message.
        check(capabilities != null) { "connect failed: $failure" }
        return client
    }

    /** Runs [start] with a callback and waits for what the callback gets. */
    fun <T> call(start: (CallerCallback<T>) -> Unit): Pair<T?, Failure?> {
        val outcome = AtomicReference<Pair<T?, Failure?>>()
        start(CallerCallback { result, failure -> outcome.set(result to failure) })
        idleUntil { outcome.get() != null }
        // Fails when no answer came within the timeout.
        return checkNotNull(outcome.get()) { "no answer" }
    }

    /** Runs the suspending [block] off the main thread while the main looper runs; its result or throwable. */
    fun <T> await(block: suspend () -> T): Result<T> {
        // Dispatchers.Default keeps the test thread free to run the main looper while block waits.
        // runCatching turns a throwable into a failed Result.
        val job = CoroutineScope(Dispatchers.Default).async { runCatching { block() } }
        idleUntil { job.isCompleted }
        // Fails when the timeout passed before the job completed.
        check(job.isCompleted) { "no answer" }
        // getCompleted is experimental coroutines API, hence the suppression.
        @Suppress("OPT_IN_USAGE")
        return job.getCompleted()
    }
}
