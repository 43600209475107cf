// Stand-in for the Mono runtime's mono.android.Runtime (Xamarin.Android): the real one binds a peer's
// native methods to managed code; this one only records each registration so that it can be read back.
package mono.android;

public final class Runtime {
    /** Each registration as {managed type, Java class, method list}, in the order made. */
    public static final java.util.List<Object[]> registrations = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Runtime() {}

    public static void register(String managedType, Class<?> javaClass, String methods) {
        registrations.add(new Object[] { managedType, javaClass, methods });
    }
}
