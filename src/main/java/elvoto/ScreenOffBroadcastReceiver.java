/*
 * Forwards each received broadcast, with its context and intent, to a native handler on a managed
 * peer object created at construction. All behaviour lives in that handler; the Java class only
 * binds it and holds the references the managed side asks it to keep.
 */
package elvoto;

public class ScreenOffBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
	// Binds the native handlers listed above to the managed type.
	static {
		mono.android.Runtime.register ("POSMobile.Droid.ScreenOffBroadcastReceiver, POSMobile.Android", ScreenOffBroadcastReceiver.class, __md_methods);
	}


	public ScreenOffBroadcastReceiver ()
	{
		super ();
		if (getClass () == ScreenOffBroadcastReceiver.class) {
			mono.android.TypeManager.Activate ("POSMobile.Droid.ScreenOffBroadcastReceiver, POSMobile.Android", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// Runs on whatever thread Android delivers the broadcast on, and the call returns only
		// when the native handler does.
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
		// Clearing keeps the list object for later additions rather than dropping it.
		if (refList != null)
			refList.clear ();
	}
}
