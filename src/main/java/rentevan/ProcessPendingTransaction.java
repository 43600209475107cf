/*
 * Binds a Java object to a managed peer that the Renbeza client uses as a background processing
 * action for pending work, with failure handling. The static block registers the managed type and
 * its method table before any instance exists. The constructor activates the managed instance for
 * this exact class only. Every public method afterwards forwards its arguments to a private native
 * method, and its result, if any, comes back from managed code.
 */
package rentevan;

public class ProcessPendingTransaction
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
		// Each line pairs a native method and its JNI signature with a handler getter. The
		// onSuccess and onFailure lines also name the invoker type and assembly that provide those
		// handlers.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_getEarlyResult:()Z:GetGetEarlyResultHandler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.ProcessPendingTransaction, renbeza-client-xamarin", ProcessPendingTransaction.class, __md_methods);
	}


	public ProcessPendingTransaction (int first, int second)
	{
		super (first, second);
		// A subclass fails this exact-class test, so it is not activated under this managed type's
		// name. Otherwise the two boxed ints become the arguments of the Int32, Int32 managed
		// constructor.
		if (getClass () == ProcessPendingTransaction.class) {
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.ProcessPendingTransaction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
		}
	}


	/**
	 * Returns the managed handler's answer unchanged. Because nothing is cached, two calls may
	 * differ if the managed state changes between them.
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
	 * Keeps strong references to added objects so they stay reachable through this peer. Clearing
	 * empties the list without dropping it.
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
