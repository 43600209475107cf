/*
 * Passes each broadcast it receives to a native onReceive handler bound to a managed peer.
 * Registration runs in the static block when the class is initialized, before any instance exists.
 * That way the native method is bound before onReceive can be called, and construction then
 * activates the peer.
 */
package elvoto;

public class DataWedgeScanBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
	// Binds the native handlers listed above to the managed type.
	static {
		mono.android.Runtime.register ("POSMobile.Droid.DataWedgeScanBroadcastReceiver, POSMobile.Android", DataWedgeScanBroadcastReceiver.class, __md_methods);
	}


	public DataWedgeScanBroadcastReceiver ()
	{
		super ();
		// Only the exact class activates a peer here. A Java subclass also runs this constructor
		// through super(), and without this check it would get a peer of this type instead of its
		// own.
		if (getClass () == DataWedgeScanBroadcastReceiver.class) {
			mono.android.TypeManager.Activate ("POSMobile.Droid.DataWedgeScanBroadcastReceiver, POSMobile.Android", "", this, new java.lang.Object[] {  });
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
		if (refList != null)
			refList.clear ();
	}
}
