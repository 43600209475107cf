/*
 * Checks under Robolectric that the app's launch intent points at MainActivity. It then checks
 * that building that activity leaves exactly one runtime registration and one activation carrying
 * the expected managed type name. Finally it checks that create() stops with an
 * UnsatisfiedLinkError naming n_onCreate, which marks where the Java side passes onCreate on to
 * native code. Each step is printed as it is reached.
 */
package elvoto

import android.app.Activity
import mono.android.Runtime
import mono.android.TypeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app from its launcher entry, as the README's start command does, and prints what the start reached. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Test
    fun launcherStartsMainActivityUpToItsManagedOnCreate() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val component = launch.component!!.className
        println("launcher entry: $component")
        assertEquals(MainActivity::class.java.name, component)

        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(component) as Class<Activity>, launch)
        val managed = "POSMobile.Droid.MainActivity, POSMobile.Android"
        // single fails the test unless MainActivity was registered exactly once. In each entry,
        // index 1 holds the class and index 0 the managed type name.
        val registration = Runtime.registrations.single { it[1] == MainActivity::class.java }
        println("registered with the runtime: ${registration[0]}")
        assertEquals(managed, registration[0])
        // The activation is matched by identity against this controller's activity, so an
        // activation of another instance does not count. Index 0 is the type name and index 1 the
        // constructor text.
        val activation = TypeManager.activations.single { it[2] === controller.get() }
        println("activated: ${activation[0]} (constructor \"${activation[1]}\")")
        assertEquals(managed, activation[0])
        assertSame(MainActivity::class.java, controller.get().javaClass)

        // The JVM throws UnsatisfiedLinkError when a native method has no linked implementation. A
        // message naming n_onCreate therefore shows that onCreate ran up to its native call.
        val handOver = assertThrows(UnsatisfiedLinkError::class.java) { controller.create() }
        println("onCreate handed over to the managed side: $handOver")
        assertTrue(handOver.message!!.contains("n_onCreate"))
    }
}
