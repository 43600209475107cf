/*
 * Java peer for a managed abort callback. The static block registers the class and its two native
 * methods with the Mono runtime, and the constructor creates the matching managed object. toString
 * and onAbort pass each call straight to managed code, and refList keeps objects reachable for the
 * managed side.
 */
package alnotra;

public class AbortCallback
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.RequestHandlerOnAbort,
		io.renbeza.client.CallbackMethod
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry holds the Java name, the JNI signature and the handler getter;
		// only onAbort adds a fourth field naming its interface invoker, and the empty string ends
		// the table.
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.IRequestHandlerOnAbortInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.AbortCallback, renbeza-client-xamarin", AbortCallback.class, __md_methods);
	}


	public AbortCallback ()
	{
		super ();
		// Activation runs only when this exact class is constructed, not a subclass; the empty
		// type list matches the empty argument array.
		if (getClass () == AbortCallback.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.AbortCallback, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	public void onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback)
	{
		n_onAbort (request, aborted, failure, callback);
	}

	private native void n_onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback);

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
