/*
 * Peer for a managed processing action whose extra work is onCallback, which hands a request, a
 * value, a ChunkedList chunk, an int and an Action.Callback straight to the native handler.
 * getProcessingUpdates, toString, onSuccess and onFailure also forward to managed code registered
 * under this class, while the other inherited ConfigAction_2 callbacks keep the parent's binding.
 * The constructor chain activates a single managed object, this type's.
 */
package milalix;

/**
 * Peer like ConfigureAtRenbeza but without the background marker. It adds onCallback, which
 * receives results chunk by chunk.
 */
public class ConfigureRenbeza
	extends milalix.ConfigAction_2
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.ProcessingAction,
		io.renbeza.client.Action,
		io.renbeza.client.FailureHandler,
		io.renbeza.client.FailureHandlerOnFailure,
		io.renbeza.client.CallbackMethod
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_onCallback:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/ChunkedList$Chunk;ILio/renbeza/client/Action$Callback;)V:GetOnCallback_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_ChunkedList_Chunk_ILio_renbeza_client_Action_Callback_Handler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.ConfigureRenbeza, renbeza-client-xamarin", ConfigureRenbeza.class, __md_methods);
	}


	public ConfigureRenbeza (int p0, int p1)
	{
		super (p0, p1);
		// True only for an exact ConfigureRenbeza; a subclass skips this and activates its own
		// managed type instead.
		if (getClass () == ConfigureRenbeza.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.ConfigureRenbeza, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	public boolean getProcessingUpdates ()
	{
		return n_getProcessingUpdates ();
	}

	private native boolean n_getProcessingUpdates ();


	/**
	 * The Action.Callback in p4 is handed on as is; whether and when it is invoked is up to the
	 * managed handler.
	 */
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
