/*
 * Relays each received broadcast to a native handler on a managed peer, which is created when the
 * receiver is constructed. Objects passed to monodroidAddReference stay in refList, and so stay
 * reachable from Java, until monodroidClearReferences empties it.
 */
package elvoto;

public class DockStateBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
	// Binds the native handlers listed above to the managed type.
	static {
		mono.android.Runtime.register ("POSMobile.Droid.DockStateBroadcastReceiver, POSMobile.Android", DockStateBroadcastReceiver.class, __md_methods);
	}


	public DockStateBroadcastReceiver ()
	{
		super ();
		if (getClass () == DockStateBroadcastReceiver.class) {
			// The arguments are the managed type name, the constructor signature (empty selects
			// the parameterless one), this instance and the constructor arguments.
			mono.android.TypeManager.Activate ("POSMobile.Droid.DockStateBroadcastReceiver, POSMobile.Android", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
		// Before any reference has been added the list is still null, so clearing does nothing.
		if (refList != null)
			refList.clear ();
	}
}
