/*
 * Relays network callbacks (available, lost, unavailable, capabilities changed) to native handlers
 * on a managed peer object. The peer's type is a nested managed class, registered and activated
 * under one name with a '+' separator, while the Java class name uses an underscore. Each override
 * forwards its Network and capabilities arguments unchanged and calls no superclass code.
 */
package elvoto;

public class NativeConnectivity_Callback
	extends android.net.ConnectivityManager.NetworkCallback
	implements
		mono.android.IGCUserPeer
{
	/**
	 * onUnavailable's signature "()V" takes nothing and returns void, so it is the only entry with
	 * no Network argument.
	 */
	public static final String __md_methods = 
			"n_onAvailable:(Landroid/net/Network;)V:GetOnAvailable_Landroid_net_Network_Handler\n" +
			"n_onLost:(Landroid/net/Network;)V:GetOnLost_Landroid_net_Network_Handler\n" +
			"n_onUnavailable:()V:GetOnUnavailableHandler\n" +
			"n_onCapabilitiesChanged:(Landroid/net/Network;Landroid/net/NetworkCapabilities;)V:GetOnCapabilitiesChanged_Landroid_net_Network_Landroid_net_NetworkCapabilities_Handler\n" +
			"";
	// Binds the native handlers listed above to the managed type.
	static {
		mono.android.Runtime.register ("POSMobile.Droid.NativeConnectivity+Callback, POSMobile.Android", NativeConnectivity_Callback.class, __md_methods);
	}


	public NativeConnectivity_Callback ()
	{
		super ();
		if (getClass () == NativeConnectivity_Callback.class) {
			mono.android.TypeManager.Activate ("POSMobile.Droid.NativeConnectivity+Callback, POSMobile.Android", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * Passes flags to the NetworkCallback constructor first, then hands the same int to the
	 * managed constructor that takes one Int32.
	 */
	public NativeConnectivity_Callback (int flags)
	{
		super (flags);
		if (getClass () == NativeConnectivity_Callback.class) {
			mono.android.TypeManager.Activate ("POSMobile.Droid.NativeConnectivity+Callback, POSMobile.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { flags });
		}
	}


	@Override
	public void onAvailable (android.net.Network network)
	{
		n_onAvailable (network);
	}

	private native void n_onAvailable (android.net.Network network);


	@Override
	public void onLost (android.net.Network network)
	{
		n_onLost (network);
	}

	private native void n_onLost (android.net.Network network);


	@Override
	public void onUnavailable ()
	{
		n_onUnavailable ();
	}

	private native void n_onUnavailable ();


	@Override
	public void onCapabilitiesChanged (android.net.Network network, android.net.NetworkCapabilities networkCapabilities)
	{
		// Both the network and its new capabilities go to the single native handler in the order
		// they are received.
		n_onCapabilitiesChanged (network, networkCapabilities);
	}

	private native void n_onCapabilitiesChanged (android.net.Network network, android.net.NetworkCapabilities networkCapabilities);

	// Keeps referenced objects alive for the managed side.
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
