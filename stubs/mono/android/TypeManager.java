// Stand-in for the Mono runtime's mono.android.TypeManager (Xamarin.Android): the real one creates the
// managed instance behind a Java peer; this one only records each activation so that it can be read back.
package mono.android;

public final class TypeManager {
    /** Each activation as {managed type, constructor signature, peer, arguments}, in the order made. */
    public static final java.util.List<Object[]> activations = new java.util.concurrent.CopyOnWriteArrayList<>();

    private TypeManager() {}

    public static void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
        activations.add(new Object[] { typeName, signature, instance, parameterList });
    }
}
