/*
 * Exposes a managed generic callback type to Java as a subclass of
 * io.renbeza.client.CallbackDelegate and forwards toString, invoke, onRequest and onAbort to
 * native methods bound when the class is initialized. It is the base class of CardDataCallback.
 */
package alnotra;

public class Callback_1
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.CallerCallback,
		io.renbeza.client.RequestHandlerOnRequest,
		io.renbeza.client.CallbackMethod,
		io.renbeza.client.RequestHandlerOnAbort
{
/** @hide */
	public static final String __md_methods;
	static {
		// toString has no invoker field, so it uses the registered type's own handler. The other
		// three entries name the invoker of the interface each method comes from.
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_invoke:(Ljava/lang/Object;Lio/renbeza/client/Failure;)V:GetInvoke_Ljava_lang_Object_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.ICallerCallbackInvoker, renbeza-client-xamarin\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IRequestHandlerOnRequestInvoker, renbeza-client-xamarin\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.IRequestHandlerOnAbortInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Callback`1, renbeza-client-xamarin", Callback_1.class, __md_methods);
	}


	public Callback_1 ()
	{
		super ();
		// For a CardDataCallback instance this check fails, so only the subclass constructor
		// activates a managed peer. The empty signature string matches the empty argument array.
		if (getClass () == Callback_1.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Callback`1, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	@Override
	public java.lang.String toString ()
	{
		// Even the string form of the object comes from the managed peer.
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	@Override
	public void invoke (java.lang.Object p0, io.renbeza.client.Failure p1)
	{
		n_invoke (p0, p1);
	}

	private native void n_invoke (java.lang.Object p0, io.renbeza.client.Failure p1);


	@Override
	public void onRequest (io.renbeza.client.Request p0)
	{
		n_onRequest (p0);
	}

	private native void n_onRequest (io.renbeza.client.Request p0);


	@Override
	public void onAbort (io.renbeza.client.Request p0, io.renbeza.client.RequestHandlerOnAbort.Aborted p1, io.renbeza.client.Failure p2, io.renbeza.client.Action.Callback p3)
	{
		n_onAbort (p0, p1, p2, p3);
	}

	private native void n_onAbort (io.renbeza.client.Request p0, io.renbeza.client.RequestHandlerOnAbort.Aborted p1, io.renbeza.client.Failure p2, io.renbeza.client.Action.Callback p3);

	/**
	 * The same lazy reference list as in the other peers, private to this class.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
