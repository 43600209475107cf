/*
 * Connects a Java subclass of ConfigureRenbeza to a managed peer object so that its request
 * callbacks run in managed code. Class initialization registers the native method table with the
 * mono runtime, and the constructor creates the managed peer. Each public callback passes its
 * arguments unchanged to a private native method that the table binds to a managed handler. The
 * reference list lets the runtime keep Java objects reachable for as long as this instance is.
 */
package cyravel;

import milalix.ConfigureRenbeza;

public class ProcessConfigSubclassSamples_ConfigureAction
	extends ConfigureRenbeza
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
		// Each line lists a native method name, its JNI signature and the managed handler getter,
		// and a fourth field, where present, names the managed interface invoker that supplies the
		// handler. The table must be assigned before register reads it, and a native method added
		// below without a matching line here is not bound through this table.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// Binds the native callbacks below to the managed type.
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.ProcessConfigSubclassSamples+ConfigureAction, renbeza-client-xamarin", ProcessConfigSubclassSamples_ConfigureAction.class, __md_methods);
	}


	/**
	 * The two ints go to the base constructor and also, boxed as Integer, to the managed
	 * constructor, whose parameter types the colon-separated signature string lists in the same
	 * order.
	 */
	public ProcessConfigSubclassSamples_ConfigureAction (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer.
		if (getClass () == ProcessConfigSubclassSamples_ConfigureAction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.ProcessConfigSubclassSamples+ConfigureAction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * The answer comes entirely from the managed handler; no Java-side state is read.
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


	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);


	public void onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onFinal (manager, code, request, result);
	}

	private native void n_onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result);


	/**
	 * Like every callback here, this passes its arguments through with no Java-side checks, so
	 * nulls reach the managed handler as they are.
	 */
	public void onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback)
	{
		n_onAbort (request, aborted, failure, callback);
	}

	private native void n_onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback);


	public void onComplete (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onComplete (manager, code, request, result);
	}

	private native void n_onComplete (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result);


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
	 * Created lazily on the first added reference, so an instance that never receives one
	 * allocates no list; entries stay strongly reachable until cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it, so later additions reuse the same instance; does nothing if
	 * no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
