/*
 * Java peer of the managed LoginAtRenbeza action, which also marks itself as
 * MustRemainInBackground and ProcessingAction. Its two boolean queries, getProcessingUpdates and
 * getEarlyResult, return whatever the managed side decides, and the same goes for toString,
 * onSuccess and onFailure. All of them run through natives registered in the static block.
 */
package milalix;

public class LoginAtRenbeza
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
/** @hide */
	public static final String __md_methods;
	static {
		// The onSuccess and onFailure entries carry a fourth field naming IActionInvoker and
		// IFailureHandlerInvoker, so their handlers come from those interface bindings. The other
		// three entries use this type's own handlers.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_getEarlyResult:()Z:GetGetEarlyResultHandler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.LoginAtRenbeza, renbeza-client-xamarin", LoginAtRenbeza.class, __md_methods);
	}


	public LoginAtRenbeza (int p0, int p1)
	{
		super (p0, p1);
		if (getClass () == LoginAtRenbeza.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.LoginAtRenbeza, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	/**
	 * The result is computed entirely by managed code. The signature ()Z makes it a primitive
	 * boolean, so no null can come back.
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


	/**
	 * The Manager, Request and Failure go across in this order, matching the L-types listed in the
	 * registered signature.
	 */
	public void onFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2)
	{
		n_onFailure (p0, p1, p2);
	}

	private native void n_onFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2);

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
