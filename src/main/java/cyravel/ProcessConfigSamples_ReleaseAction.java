/*
 * Binds a Java peer for a managed release action that extends ReleaseRenbeza and adds the
 * request-handler interfaces, so one object serves both as a failure handler and as a request
 * callback target. The stub table is registered at class initialization, before any instance
 * exists. The constructor creates the managed counterpart only after the ReleaseRenbeza
 * constructor has run. Inherited callbacks such as getProcessingUpdates and onFailure are
 * overridden here, so they resolve to this class's stubs. refList keeps Java objects alive for the
 * managed side.
 */
package cyravel;

/**
 * Java peer of ProcessConfigSamples+ReleaseAction, which adds request handler callbacks to
 * ReleaseRenbeza; every override forwards straight to native code.
 */
public class ProcessConfigSamples_ReleaseAction
	extends milalix.ReleaseRenbeza
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.RequestHandler,
		io.renbeza.client.RequestHandlerOnAbort,
		io.renbeza.client.CallbackMethod,
		io.renbeza.client.RequestHandlerOnFinal,
		io.renbeza.client.RequestHandlerOnRequest,
		io.renbeza.client.RequestHandlerOnRequestOptions
{
	/**
	 * The table has eight entries, one for each native stub declared below. getProcessingUpdates
	 * and onFailure also appear in ReleaseRenbeza's table, where they name invoker types; here
	 * they name none.
	 */
	public static final String __md_methods;
	static {
		// Entries without an invoker type, including onFailure, bind to overrides in this managed
		// type, which replace the ones inherited from ReleaseRenbeza. Entries naming
		// IRequestHandlerInvoker bind to interface defaults. Keep each signature in step with its
		// native declaration.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// This runs once at class initialization, which the JVM completes before the first
		// constructor call, so registration comes before any call to a native stub below.
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.ProcessConfigSamples+ReleaseAction, renbeza-client-xamarin", ProcessConfigSamples_ReleaseAction.class, __md_methods);
	}


	public ProcessConfigSamples_ReleaseAction (int first, int second)
	{
		super (first, second);
		// For new ProcessConfigSamples_ReleaseAction(1, 2), the ReleaseRenbeza constructor runs
		// first and skips its own activation because getClass() returns this class. This check
		// then passes and activates the managed ReleaseAction with {1, 2}.
		if (getClass () == ProcessConfigSamples_ReleaseAction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.ProcessConfigSamples+ReleaseAction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Overrides ReleaseRenbeza.getProcessingUpdates, which also forwards to native code, so Java
	 * callers reach this class's stub instead of the base one.
	 */
	public boolean getProcessingUpdates ()
	{
		return n_getProcessingUpdates ();
	}

	private native boolean n_getProcessingUpdates ();


	public void onRequest (io.renbeza.client.Request request)
	{
		n_onRequest (request);
	}

	private native void n_onRequest (io.renbeza.client.Request request);


	public void onProcessing (io.renbeza.client.Request request, java.lang.String text)
	{
		n_onProcessing (request, text);
	}

	private native void n_onProcessing (io.renbeza.client.Request request, java.lang.String text);


	/**
	 * Overrides the onFailure of ReleaseRenbeza so failures reach this type's managed handler.
	 */
	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	/**
	 * Private native methods are not inherited, so this stub is separate from the one of the same
	 * name in ReleaseRenbeza, and each class binds its own.
	 */
	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);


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


	/**
	 * code may be null because it is a boxed Long; it is passed through without unboxing.
	 */
	public void onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onFinal (manager, code, request, result);
	}

	private native void n_onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result);


	public void onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options)
	{
		n_onRequestOptions (request, options);
	}

	private native void n_onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options);

	/**
	 * This list is separate from ReleaseRenbeza's private refList. Because this class overrides
	 * monodroidAddReference, references added to this object land here and not in the base list.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list without releasing it; a null list means nothing was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
