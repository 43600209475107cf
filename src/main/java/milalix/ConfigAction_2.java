/*
 * Java-side peer for a managed configuration action: each callback the client library makes on it
 * (request, options, abort, processing, complete, final, success, failure, toString) is forwarded
 * unchanged to a private native method. The static block binds those natives when the class is
 * initialized, and the constructor then activates the managed object. refList lets the runtime
 * keep Java objects reachable through this peer. The subclasses in this package reuse the two-int
 * constructor and add or override callbacks.
 */
package milalix;

public class ConfigAction_2
	extends alnotra.BaseAction_2
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.config.ConfigAction,
		io.renbeza.client.Action,
		io.renbeza.client.FailureHandler,
		io.renbeza.client.FailureHandlerOnFailure,
		io.renbeza.client.CallbackMethod
{
	/**
	 * Method table with one entry per newline: native method name, JNI signature and managed
	 * handler getter, plus, for onSuccess and onFailure, a fourth field naming the managed invoker
	 * type and assembly that hold the handler. The trailing empty string adds nothing after the
	 * last newline.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.Config.IConfigActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// Runs once, at class initialization, so every n_ method below is bound before any
		// instance can call it. The first argument is the managed type name that the table entries
		// resolve against.
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.ConfigAction`2, renbeza-client-xamarin", ConfigAction_2.class, __md_methods);
	}


	public ConfigAction_2 (int p0, int p1)
	{
		super (p0, p1);
		// Activate is skipped for subclasses. new GetCapabilities(1, 2) passes through here with
		// getClass() equal to GetCapabilities, so only GetCapabilities' own constructor activates,
		// and one managed peer is made. The signature string lists two managed Int32 parameter
		// types, matching p0 and p1.
		if (getClass () == ConfigAction_2.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.ConfigAction`2, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	/**
	 * Each public callback only passes its arguments to the matching native method, with no null
	 * check or copying in Java, so all behavior lives in the managed handler.
	 */
	public void onRequest (io.renbeza.client.Request p0)
	{
		n_onRequest (p0);
	}

	private native void n_onRequest (io.renbeza.client.Request p0);


	public void onRequestOptions (io.renbeza.client.Request p0, io.renbeza.client.RequestOptions p1)
	{
		n_onRequestOptions (p0, p1);
	}

	private native void n_onRequestOptions (io.renbeza.client.Request p0, io.renbeza.client.RequestOptions p1);


	public void onAbort (io.renbeza.client.Request p0, io.renbeza.client.RequestHandlerOnAbort.Aborted p1, io.renbeza.client.Failure p2, io.renbeza.client.Action.Callback p3)
	{
		n_onAbort (p0, p1, p2, p3);
	}

	private native void n_onAbort (io.renbeza.client.Request p0, io.renbeza.client.RequestHandlerOnAbort.Aborted p1, io.renbeza.client.Failure p2, io.renbeza.client.Action.Callback p3);


	public void onProcessing (io.renbeza.client.Request p0, java.lang.String p1)
	{
		n_onProcessing (p0, p1);
	}

	private native void n_onProcessing (io.renbeza.client.Request p0, java.lang.String p1);


	public void onComplete (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3)
	{
		n_onComplete (p0, p1, p2, p3);
	}

	private native void n_onComplete (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3);


	public void onFinal (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3)
	{
		n_onFinal (p0, p1, p2, p3);
	}

	private native void n_onFinal (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3);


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

	/**
	 * Created on the first add. Objects held here stay reachable from Java as long as this peer is
	 * reachable, until monodroidClearReferences empties the list.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list object for reuse, and does nothing if nothing was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
