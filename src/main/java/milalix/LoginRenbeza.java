/*
 * Java peer of the managed LoginRenbeza action, a ProcessingAction without the background marker
 * that LoginAtRenbeza has. getProcessingUpdates, onCallback, toString, onSuccess and onFailure
 * each forward to a native method bound in the static block, so every answer and side effect comes
 * from the managed type. refList holds Java objects that the managed side needs kept reachable.
 */
package milalix;

public class LoginRenbeza
	extends milalix.ConfigAction_2
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.ProcessingAction,
		io.renbeza.client.Action,
		io.renbeza.client.FailureHandler,
		io.renbeza.client.FailureHandlerOnFailure,
		io.renbeza.client.CallbackMethod
{
/** @hide */
	public static final String __md_methods;
	static {
		// Unlike LoginAtRenbeza this binds onCallback instead of getEarlyResult; any change to the
		// onCallback parameters must be made in the signature string here as well, or linking
		// fails.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_onCallback:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/ChunkedList$Chunk;ILio/renbeza/client/Action$Callback;)V:GetOnCallback_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_ChunkedList_Chunk_ILio_renbeza_client_Action_Callback_Handler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// Registration must run before any native here is called, and the static initializer
		// ensures that by running before the class is first used.
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.LoginRenbeza, renbeza-client-xamarin", LoginRenbeza.class, __md_methods);
	}


	public LoginRenbeza (int p0, int p1)
	{
		super (p0, p1);
		// Only an exact LoginRenbeza instance activates here; subclasses do it in their own
		// constructors.
		if (getClass () == LoginRenbeza.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.LoginRenbeza, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	public boolean getProcessingUpdates ()
	{
		return n_getProcessingUpdates ();
	}

	private native boolean n_getProcessingUpdates ();


	public void onCallback (io.renbeza.client.Request p0, java.lang.Object p1, io.renbeza.client.ChunkedList.Chunk p2, int p3, io.renbeza.client.Action.Callback p4)
	{
		n_onCallback (p0, p1, p2, p3, p4);
	}

	private native void n_onCallback (io.renbeza.client.Request p0, java.lang.Object p1, io.renbeza.client.ChunkedList.Chunk p2, int p3, io.renbeza.client.Action.Callback p4);


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	/**
	 * onSuccess is resolved via IActionInvoker and onFailure via IFailureHandlerInvoker, as named
	 * in their entries.
	 */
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

	private java.util.ArrayList refList;
	/**
	 * refList starts null and is created on the first add; each call appends, with no check for an
	 * object already present.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing leaves an empty list in place instead of nulling the field, so the next add skips
	 * allocation.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
