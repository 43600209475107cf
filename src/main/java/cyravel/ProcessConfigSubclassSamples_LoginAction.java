/*
 * Connects a Java subclass of LoginRenbeza to a managed peer so that its processing, failure and
 * final-result callbacks run in managed code. Class initialization binds those native methods, and
 * the constructor activates the peer with the same two ints it passes to the base. Each callback
 * only forwards to its native counterpart.
 */
package cyravel;

import milalix.LoginRenbeza;

public class ProcessConfigSubclassSamples_LoginAction
	extends LoginRenbeza
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// None of the four entries names an interface invoker, unlike the abort, complete and
		// request entries in the other action classes. Each line must stay in step with a native
		// method declared below.
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"";
		// Binds the native callbacks below to the managed type.
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.ProcessConfigSubclassSamples+LoginAction, renbeza-client-xamarin", ProcessConfigSubclassSamples_LoginAction.class, __md_methods);
	}


	/**
	 * Activation happens only after the base constructor returns, so any callback the base
	 * constructor triggers runs before this class's Activate call.
	 */
	public ProcessConfigSubclassSamples_LoginAction (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer.
		if (getClass () == ProcessConfigSubclassSamples_LoginAction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.ProcessConfigSubclassSamples+LoginAction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Returns whatever the managed handler answers; no Java field backs it.
	 */
	public boolean getProcessingUpdates ()
	{
		return n_getProcessingUpdates ();
	}

	private native boolean n_getProcessingUpdates ();


	public void onProcessing (io.renbeza.client.Request request, java.lang.String message)
	{
		n_onProcessing (request, message);
	}

	private native void n_onProcessing (io.renbeza.client.Request request, java.lang.String message);


	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);


	public void onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onFinal (manager, code, request, result);
	}

	private native void n_onFinal (io.renbeza.client.Manager manager, java.lang.Long code, io.renbeza.client.Request request, java.lang.Object result);

	/**
	 * Keeps added objects strongly reachable from this instance until monodroidClearReferences
	 * empties it.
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
