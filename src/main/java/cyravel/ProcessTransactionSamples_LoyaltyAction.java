/*
 * Connects a Java subclass of LoyaltyTransaction to a managed peer so that its request-handling
 * callbacks run in managed code. Class initialization registers the native method table with the
 * runtime before any instance exists. The constructor then activates the managed peer, and every
 * callback forwards its arguments unchanged to a native method bound by that table. The reference
 * list holds Java objects the runtime asks this instance to keep alive.
 */
package cyravel;

import rentevan.LoyaltyTransaction;

public class ProcessTransactionSamples_LoyaltyAction
	extends LoyaltyTransaction
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.RequestHandler,
		io.renbeza.client.RequestHandlerOnAbort,
		io.renbeza.client.CallbackMethod,
		io.renbeza.client.RequestHandlerOnFinal,
		io.renbeza.client.RequestHandlerOnRequest,
		io.renbeza.client.RequestHandlerOnRequestOptions
{
/** @hide */
	public static final String __md_methods;
	static {
		// Unlike ConfigureAction, this table also names the interface invoker on the onFinal
		// entry, and it has no onFailure entry, so this class binds no onFailure native method.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// Binds the native callbacks below to the managed type.
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.ProcessTransactionSamples+LoyaltyAction, renbeza-client-xamarin", ProcessTransactionSamples_LoyaltyAction.class, __md_methods);
	}


	/**
	 * The signature string lists System.Int32 twice, matching the two boxed ints in the argument
	 * array; changing the constructor's parameters means changing both together.
	 */
	public ProcessTransactionSamples_LoyaltyAction (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer.
		if (getClass () == ProcessTransactionSamples_LoyaltyAction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.ProcessTransactionSamples+LoyaltyAction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Has no Java-side logic; the managed handler produces the boolean on each call.
	 */
	public boolean getProcessingUpdates ()
	{
		return n_getProcessingUpdates ();
	}

	private native boolean n_getProcessingUpdates ();


	public void onProcessing (io.renbeza.client.Request request, java.lang.String message)
	{
		n_onProcessing (request, message);
	}

	private native void n_onProcessing (io.renbeza.client.Request request, java.lang.String message);


	/**
	 * The aborted, failure and callback objects reach the managed handler as they are, with no
	 * Java-side null checks.
	 */
	public void onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback)
	{
		n_onAbort (request, aborted, failure, callback);
	}

	private native void n_onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback);


	/**
	 * onComplete and onFinal share one signature but are bound to separate handlers, so each
	 * reaches its own managed method.
	 */
	public void onComplete (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onComplete (manager, code, request, result);
	}

	private native void n_onComplete (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result);


	public void onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onFinal (manager, code, request, result);
	}

	private native void n_onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result);


	public void onRequest (io.renbeza.client.Request request)
	{
		n_onRequest (request);
	}

	private native void n_onRequest (io.renbeza.client.Request request);


	public void onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options)
	{
		n_onRequestOptions (request, options);
	}

	private native void n_onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options);

	/**
	 * Grows with each monodroidAddReference call, duplicates included, since the ArrayList does
	 * not check for them; entries stay reachable until cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Leaves the list allocated but empty; a null list means nothing was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
