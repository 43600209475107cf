/*
 * Binds a Java object to a managed peer that the Renbeza client treats as a processing action
 * marked to remain in the background, with failure handling. The static block registers the
 * managed type and its native method table, and the constructor activates the managed instance.
 * Each public method then only forwards to a private native method. So the two boolean queries,
 * the per-item callback, success, failure and toString are all answered by managed code.
 */
package rentevan;

public class LoyaltyTransaction
	extends rentevan.CardTransactionAction_1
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
		// Unlike the payment and pending peers, this table also carries onCallback. Its onSuccess
		// entry names IActionInvoker as the handler source.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_getEarlyResult:()Z:GetGetEarlyResultHandler\n" +
			"n_onCallback:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/ChunkedList$Chunk;ILio/renbeza/client/Action$Callback;)V:GetOnCallback_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_ChunkedList_Chunk_ILio_renbeza_client_Action_Callback_Handler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.LoyaltyTransaction, renbeza-client-xamarin", LoyaltyTransaction.class, __md_methods);
	}


	public LoyaltyTransaction (int first, int second)
	{
		super (first, second);
		// The exact-class test keeps a subclass from being activated under this type's name. The
		// two ints reach the superclass first, then the managed constructor.
		if (getClass () == LoyaltyTransaction.class) {
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.LoyaltyTransaction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
		}
	}


	/**
	 * Both boolean getters return whatever the managed handler yields. Nothing is cached on the
	 * Java side, so every call crosses into managed code.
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


	public void onCallback (io.renbeza.client.Request request, java.lang.Object item, io.renbeza.client.ChunkedList.Chunk chunk, int index, io.renbeza.client.Action.Callback callback)
	{
		n_onCallback (request, item, chunk, index, callback);
	}

	private native void n_onCallback (io.renbeza.client.Request request, java.lang.Object item, io.renbeza.client.ChunkedList.Chunk chunk, int index, io.renbeza.client.Action.Callback callback);


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	public void onSuccess (io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onSuccess (request, result);
	}

	private native void n_onSuccess (io.renbeza.client.Request request, java.lang.Object result);


	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);

	/**
	 * Lazily created on the first add, this list holds strong references until
	 * monodroidClearReferences empties it. Clearing keeps the list for reuse.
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
