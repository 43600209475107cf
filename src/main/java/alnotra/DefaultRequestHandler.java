/*
 * Gives the Renbeza client a single request handler whose every hook runs managed code. It covers
 * the request, request-options, abort, completion and final stages. The class implements six
 * Renbeza interfaces, and its method table binds five handler methods plus toString, all to the
 * IRequestHandlerInvoker type. Each public hook passes its arguments unchanged to the matching
 * native method and returns nothing. Loading the class registers the table, and construction
 * activates the managed peer.
 */
package alnotra;


public class DefaultRequestHandler
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.RequestHandler,
		io.renbeza.client.RequestHandlerOnAbort,
		io.renbeza.client.CallbackMethod,
		io.renbeza.client.RequestHandlerOnFinal,
		io.renbeza.client.RequestHandlerOnRequest,
		io.renbeza.client.RequestHandlerOnRequestOptions
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.DefaultRequestHandler, renbeza-client-xamarin", DefaultRequestHandler.class, __md_methods);
	}


	public DefaultRequestHandler ()
	{
		super ();
		// Activation runs only when the runtime class is exactly DefaultRequestHandler. It passes
		// an empty signature string and an empty argument array.
		if (getClass () == DefaultRequestHandler.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.DefaultRequestHandler, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	/**
	 * Receives the request, what was aborted, the failure and an Action.Callback, and forwards all
	 * four together. Being void, it can only report back through that callback or through state on
	 * the managed side.
	 */
	public void onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback)
	{
		n_onAbort (request, aborted, failure, callback);
	}

	private native void n_onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback);


	/**
	 * Gets the manager, a boxed Long id, the request and a result object, and forwards them in
	 * that order. The order must match n_onComplete's JNI signature in the table.
	 */
	public void onComplete (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onComplete (manager, id, request, result);
	}

	private native void n_onComplete (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result);


	/**
	 * Has the same parameter list as onComplete but is bound to a separate native method and
	 * managed handler.
	 */
	public void onFinal (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onFinal (manager, id, request, result);
	}

	private native void n_onFinal (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result);


	/**
	 * Forwards only the request.
	 */
	public void onRequest (io.renbeza.client.Request request)
	{
		n_onRequest (request);
	}

	private native void n_onRequest (io.renbeza.client.Request request);


	/**
	 * Passes the request together with its RequestOptions so managed code can read or change them.
	 */
	public void onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options)
	{
		n_onRequestOptions (request, options);
	}

	private native void n_onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options);

	/**
	 * Created lazily; objects added here stay reachable until monodroidClearReferences empties the
	 * list.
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
