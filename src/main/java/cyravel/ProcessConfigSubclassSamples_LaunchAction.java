/*
 * Connects a Java subclass of LaunchRenbeza to a managed peer, with only onFailure routed to
 * managed code. Class initialization registers that one native binding, the constructor creates
 * the peer, and the reference list keeps Java objects reachable for the runtime.
 */
package cyravel;

import milalix.LaunchRenbeza;

public class ProcessConfigSubclassSamples_LaunchAction
	extends LaunchRenbeza
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// This single entry makes onFailure the only native method bound, and its handler needs no
		// interface invoker field.
		__md_methods = 
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"";
		// Binds the native callbacks below to the managed type.
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.ProcessConfigSubclassSamples+LaunchAction, renbeza-client-xamarin", ProcessConfigSubclassSamples_LaunchAction.class, __md_methods);
	}


	public ProcessConfigSubclassSamples_LaunchAction (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer.
		if (getClass () == ProcessConfigSubclassSamples_LaunchAction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.ProcessConfigSubclassSamples+LaunchAction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Forwards all three arguments unchanged.
	 */
	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);

	/**
	 * Created lazily by monodroidAddReference; monodroidClearReferences only empties it and never
	 * resets it to null.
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
