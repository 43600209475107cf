/*
 * Hands every broadcast this receiver gets to a native handler on a managed peer object, and the
 * Java side does no work of its own. The constructor creates that peer, onReceive passes the
 * context and intent through unchanged, and the reference methods hold objects the managed side
 * needs to keep reachable.
 */
package elvoto;

public class DataWedgeProfileCreator
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Each entry has three colon-separated parts: the Java method, its JNI signature (here taking
	 * a Context and an Intent and returning void), and the managed handler getter. The trailing
	 * empty string ends the list.
	 */
	public static final String __md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
	// Binds the native handlers listed above to the managed type.
	static {
		mono.android.Runtime.register ("POSMobile.Droid.DataWedgeProfileCreator, POSMobile.Android", DataWedgeProfileCreator.class, __md_methods);
	}


	public DataWedgeProfileCreator ()
	{
		super ();
		if (getClass () == DataWedgeProfileCreator.class) {
			mono.android.TypeManager.Activate ("POSMobile.Droid.DataWedgeProfileCreator, POSMobile.Android", "", this, new java.lang.Object[] {  });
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
