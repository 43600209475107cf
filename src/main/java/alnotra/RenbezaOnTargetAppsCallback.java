/*
 * Lets Java code call into managed logic when target apps are reported. onTargets forwards an
 * Android Context, a raw Set of targets and a RenbezaOnTargetsCallback to a native method
 * registered when the class loads. The constructor activates the managed peer for exact instances,
 * and refList keeps objects added for the managed side reachable.
 */
package alnotra;


/**
 * Peer implementing RenbezaOnTargetApps, so managed code receives the set of target apps and a
 * callback to report back through.
 */
public class RenbezaOnTargetAppsCallback
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.RenbezaOnTargetApps,
		io.renbeza.client.CallbackMethod
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onTargets:(Landroid/content/Context;Ljava/util/Set;Lio/renbeza/client/RenbezaOnTargetsCallback;)V:GetOnTargets_Landroid_content_Context_Ljava_util_Set_Lio_renbeza_client_RenbezaOnTargetsCallback_Handler:IO.Renbeza.Client.IRenbezaOnTargetAppsInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.RenbezaOnTargetAppsCallback, renbeza-client-xamarin", RenbezaOnTargetAppsCallback.class, __md_methods);
	}


	public RenbezaOnTargetAppsCallback ()
	{
		super ();
		// A subclass instance skips this activation.
		if (getClass () == RenbezaOnTargetAppsCallback.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.RenbezaOnTargetAppsCallback, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	/**
	 * The Set is raw, so its element type is not checked here. Any result goes back through the
	 * callback argument, because the method returns nothing.
	 */
	public void onTargets (android.content.Context context, java.util.Set targets, io.renbeza.client.RenbezaOnTargetsCallback callback)
	{
		n_onTargets (context, targets, callback);
	}

	private native void n_onTargets (android.content.Context context, java.util.Set targets, io.renbeza.client.RenbezaOnTargetsCallback callback);

	/**
	 * Created on the first add; objects stay in it until monodroidClearReferences clears it.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
