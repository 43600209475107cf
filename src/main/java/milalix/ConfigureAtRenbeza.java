/*
 * Peer for a managed action that also implements the background marker and processing interfaces.
 * getProcessingUpdates and getEarlyResult report flags decided in managed code, and onSuccess,
 * onFailure and toString are forwarded to native methods registered under this class. Construction
 * runs ConfigAction_2's constructor first, then activates this type's managed object.
 */
package milalix;

public class ConfigureAtRenbeza
	extends milalix.ConfigAction_2
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.MustRemainInBackground,
		io.renbeza.client.ProcessingAction,
		io.renbeza.client.Action,
		io.renbeza.client.FailureHandler,
		io.renbeza.client.FailureHandlerOnFailure,
		io.renbeza.client.CallbackMethod
{
	public static final String __md_methods;
	static {
		// Only the members redeclared here are listed; the other callbacks keep ConfigAction_2's
		// registration. Here onSuccess names IActionInvoker, where the parent's entry names
		// IConfigActionInvoker.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_getEarlyResult:()Z:GetGetEarlyResultHandler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.ConfigureAtRenbeza, renbeza-client-xamarin", ConfigureAtRenbeza.class, __md_methods);
	}


	public ConfigureAtRenbeza (int p0, int p1)
	{
		super (p0, p1);
		// Activation is limited to exact ConfigureAtRenbeza so that a subclass does not create a
		// second managed peer.
		if (getClass () == ConfigureAtRenbeza.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.ConfigureAtRenbeza, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	/**
	 * Returns whatever boolean the managed handler gives. Java keeps no cached value, so each call
	 * crosses into managed code.
	 */
	public boolean getProcessingUpdates ()
	{
		return n_getProcessingUpdates ();
	}

	private native boolean n_getProcessingUpdates ();


	public boolean getEarlyResult ()
	{
		return n_getEarlyResult ();
	}

	private native boolean n_getEarlyResult ();


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	public void onSuccess (io.renbeza.client.Request p0, java.lang.Object p1)
	{
		n_onSuccess (p0, p1);
	}

	private native void n_onSuccess (io.renbeza.client.Request p0, java.lang.Object p1);


	public void onFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2)
	{
		n_onFailure (p0, p1, p2);
	}

	private native void n_onFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2);

	/**
	 * Separate from the parent's private refList of the same name. Calls on this class reach only
	 * this list, because the methods below override the parent's.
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
