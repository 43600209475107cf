/*
 * Sends each broadcast this receiver gets to a native handler on a managed peer, with no filtering
 * or processing on the Java side. The peer is activated in the constructor, and the references it
 * asks to keep live in refList.
 */
package elvoto;

public class PointMobileScanBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
	// Binds the native handlers listed above to the managed type.
	static {
		mono.android.Runtime.register ("POSMobile.Droid.PointMobileScanBroadcastReceiver, POSMobile.Android", PointMobileScanBroadcastReceiver.class, __md_methods);
	}


	public PointMobileScanBroadcastReceiver ()
	{
		super ();
		if (getClass () == PointMobileScanBroadcastReceiver.class) {
			// The empty constructor signature and empty argument array select the managed
			// parameterless constructor.
			mono.android.TypeManager.Activate ("POSMobile.Droid.PointMobileScanBroadcastReceiver, POSMobile.Android", "", this, new java.lang.Object[] {  });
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
		// The list is created on first use, so a receiver that never gets a reference never
		// allocates one. Duplicates are kept as added.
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
