/*
 * Binds a Java peer for a managed login action that extends LoginRenbeza and implements the
 * request-handler callback interfaces. The static block registers the method table with the Mono
 * runtime, which links each private native stub to a handler. This runs at class initialization,
 * before any constructor or callback can run. The constructor then creates the managed instance,
 * and refList holds references on that instance's behalf.
 */
package cyravel;

/**
 * Java peer of ProcessConfigSamples+LoginAction, which adds request handler callbacks to
 * LoginRenbeza; each public method calls the matching native stub with its arguments unchanged.
 */
public class ProcessConfigSamples_LoginAction
	extends milalix.LoginRenbeza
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
	 * Entries are separated by newlines and hold the stub name, the JNI signature, the handler
	 * getter and an optional providing type. The trailing empty string only closes the
	 * concatenation.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// This binds the stubs listed in __md_methods to this class. A native method called before
		// this succeeds has no implementation and fails with UnsatisfiedLinkError.
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.ProcessConfigSamples+LoginAction, renbeza-client-xamarin", ProcessConfigSamples_LoginAction.class, __md_methods);
	}


	public ProcessConfigSamples_LoginAction (int first, int second)
	{
		super (first, second);
		// new ProcessConfigSamples_LoginAction(3, 5) passes this check and activates with the
		// boxed values {3, 5}, which match the two System.Int32 types in the signature string. An
		// instance of a subclass skips this step.
		if (getClass () == ProcessConfigSamples_LoginAction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.ProcessConfigSamples+LoginAction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * The boolean comes straight from managed code; no Java-side default applies.
	 */
	public boolean getProcessingUpdates ()
	{
		return n_getProcessingUpdates ();
	}

	private native boolean n_getProcessingUpdates ();


	public void onProcessing (io.renbeza.client.Request request, java.lang.String text)
	{
		n_onProcessing (request, text);
	}

	private native void n_onProcessing (io.renbeza.client.Request request, java.lang.String text);


	/**
	 * code is a boxed Long and is forwarded as given, including null.
	 */
	public void onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onFinal (manager, code, request, result);
	}

	private native void n_onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result);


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
	 * Holds strong references for the managed peer. The list is created on the first add, so it
	 * stays null for peers that never receive a reference.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated, and does nothing if no reference was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
