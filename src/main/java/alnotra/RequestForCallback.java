/*
 * Gives Java a managed handler for the request stage only. onRequest forwards each Request to a
 * native method bound when the class loads, through IRequestHandlerOnRequestInvoker. The
 * constructor activates the managed peer for exact instances, and refList keeps added objects
 * reachable until cleared.
 */
package alnotra;


public class RequestForCallback
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.RequestHandlerOnRequest,
		io.renbeza.client.CallbackMethod
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IRequestHandlerOnRequestInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.RequestForCallback, renbeza-client-xamarin", RequestForCallback.class, __md_methods);
	}


	public RequestForCallback ()
	{
		super ();
		// Activation uses an empty signature and an empty argument array.
		if (getClass () == RequestForCallback.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.RequestForCallback, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	/**
	 * Each call passes the request to n_onRequest unchanged and returns nothing.
	 */
	public void onRequest (io.renbeza.client.Request request)
	{
		n_onRequest (request);
	}

	private native void n_onRequest (io.renbeza.client.Request request);

	/**
	 * Created lazily; clearing before any add does nothing.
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
