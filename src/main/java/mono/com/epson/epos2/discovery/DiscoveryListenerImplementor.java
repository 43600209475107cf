/*
 * Relays device discovery results from Java to a managed .NET peer through the Xamarin.Android
 * bridge. The static block registers n_onDiscovery with the Mono runtime before any instance
 * exists, so each onDiscovery call can forward its DeviceInfo to managed code.
 */
package mono.com.epson.epos2.discovery;

public class DiscoveryListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.epson.epos2.discovery.DiscoveryListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDiscovery:(Lcom/epson/epos2/discovery/DeviceInfo;)V:GetOnDiscovery_Lcom_epson_epos2_discovery_DeviceInfo_Handler:Com.Epson.Epos2.Discovery.IDiscoveryListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Epos2.Discovery.IDiscoveryListenerImplementor, POSMobile.Android.Bindings", DiscoveryListenerImplementor.class, __md_methods);
	}


	public DiscoveryListenerImplementor ()
	{
		// TypeManager.Activate creates the managed counterpart only when this exact class, not a
		// subclass, is constructed from Java.
		if (getClass () == DiscoveryListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Discovery.IDiscoveryListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onDiscovery (com.epson.epos2.discovery.DeviceInfo p0)
	{
		n_onDiscovery (p0);
	}

	private native void n_onDiscovery (com.epson.epos2.discovery.DeviceInfo p0);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated on first use, so a peer that never receives a reference keeps it
		// null.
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
