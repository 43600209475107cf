/*
 * Gives Java a managed callback with two entry points bound to different managed invokers.
 * invoke(result, failure) goes through ICallerCallbackInvoker, and onRequest(request) goes through
 * IRequestHandlerOnRequestInvoker. Both forward to native methods registered when the class loads.
 * The constructor activates the managed generic type for exact instances.
 */
package alnotra;


public class ListCallback_1
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.CallerCallback,
		io.renbeza.client.RequestHandlerOnRequest,
		io.renbeza.client.CallbackMethod
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_invoke:(Ljava/lang/Object;Lio/renbeza/client/Failure;)V:GetInvoke_Ljava_lang_Object_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.ICallerCallbackInvoker, renbeza-client-xamarin\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IRequestHandlerOnRequestInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.ListCallback`1, renbeza-client-xamarin", ListCallback_1.class, __md_methods);
	}


	public ListCallback_1 ()
	{
		super ();
		// The managed type is generic, yet activation passes an empty constructor signature and no
		// arguments.
		if (getClass () == ListCallback_1.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.ListCallback`1, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	/**
	 * Hands the result and failure to managed code together; this method does not check either of
	 * them.
	 */
	public void invoke (java.lang.Object result, io.renbeza.client.Failure failure)
	{
		n_invoke (result, failure);
	}

	private native void n_invoke (java.lang.Object result, io.renbeza.client.Failure failure);


	/**
	 * This hook is separate from invoke and is bound through a different invoker.
	 */
	public void onRequest (io.renbeza.client.Request request)
	{
		n_onRequest (request);
	}

	private native void n_onRequest (io.renbeza.client.Request request);

	/**
	 * Created only when the first reference is added.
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
