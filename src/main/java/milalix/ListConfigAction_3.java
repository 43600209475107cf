/*
 * Java peer of the managed generic ListConfigAction`3 type, through which the client library's
 * request callbacks reach managed code. Each public callback passes its arguments unchanged to a
 * native method that the static block binds to a managed handler: onRequest, onRequestOptions,
 * onProcessing, onAbort, onFailure, onComplete, onFinal and onSuccess. Beyond refList, the class
 * adds no state of its own; refList holds Java objects that the managed side asks to keep
 * reachable.
 */
package milalix;

public class ListConfigAction_3
	extends alnotra.BaseListAction_2
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.config.ConfigAction,
		io.renbeza.client.Action,
		io.renbeza.client.FailureHandler,
		io.renbeza.client.FailureHandlerOnFailure,
		io.renbeza.client.CallbackMethod
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry reads name:JNI signature:handler getter. The onSuccess entry carries a fourth
		// field naming IConfigActionInvoker, so its handler is taken from that interface binding
		// rather than from this type.
		__md_methods = 
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.Config.IConfigActionInvoker, renbeza-client-xamarin\n" +
			"";
		// The backtick-3 in the managed name marks a generic type with three type parameters; the
		// Java class name spells it _3.
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.ListConfigAction`3, renbeza-client-xamarin", ListConfigAction_3.class, __md_methods);
	}


	public ListConfigAction_3 (int p0, int p1)
	{
		super (p0, p1);
		// Activation happens here only for an exact ListConfigAction_3. GetStores extends this
		// class, so it reaches this line with a different class and skips the call.
		if (getClass () == ListConfigAction_3.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.ListConfigAction`3, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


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


	/**
	 * Every callback argument, including the Aborted state and the Callback, crosses to managed
	 * code as it is; nothing is checked for null here.
	 */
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


	public void onFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2)
	{
		n_onFailure (p0, p1, p2);
	}

	private native void n_onFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2);


	/**
	 * p1 is a boxed java.lang.Long, matching Ljava/lang/Long; in the registered signature, so it
	 * can be null, unlike a primitive long.
	 */
	public void onComplete (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3)
	{
		n_onComplete (p0, p1, p2, p3);
	}

	private native void n_onComplete (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3);


	/**
	 * onFinal shares onComplete's parameter list; the two differ only in the managed handler each
	 * is bound to.
	 */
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

	private java.util.ArrayList refList;
	/**
	 * refList is created lazily on the first add, and duplicates are kept, since ArrayList allows
	 * repeats.
	 */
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
