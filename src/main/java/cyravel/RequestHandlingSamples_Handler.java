/*
 * Subclasses a default request handler only to tie its no-argument constructor to a managed .NET
 * peer. The empty method table registers no native callbacks, so every inherited method keeps its
 * Java behaviour. The reference list holds objects reachable until it is cleared.
 */
package cyravel;

public class RequestHandlingSamples_Handler
	extends alnotra.DefaultRequestHandler
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.RequestHandlingSamples+Handler, renbeza-client-xamarin", RequestHandlingSamples_Handler.class, __md_methods);
	}


	/**
	 * An empty signature string and an empty array select the managed parameterless constructor.
	 */
	public RequestHandlingSamples_Handler ()
	{
		super ();
		// Subclasses activate their own managed peer
		if (getClass () == RequestHandlingSamples_Handler.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.RequestHandlingSamples+Handler, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}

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
