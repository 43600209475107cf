// Stand-in for the Mono runtime's mono.android.IGCUserPeer (Xamarin.Android), implemented by every Java peer.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
