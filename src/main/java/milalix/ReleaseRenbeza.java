/*
 * Binds the Java peer for a managed release action that extends ConfigAction_2 and implements
 * processing, action and failure-handler interfaces. The static block registers four stubs;
 * toString is bound on the managed type itself, and the other three come from the listed invoker
 * types. The constructor activates the managed object only when this exact class is built. refList
 * holds Java references for that object.
 */
package milalix;

/**
 * Java peer of the managed ReleaseRenbeza type; every callback here forwards to managed code
 * through a native stub.
 */
public class ReleaseRenbeza
	extends ConfigAction_2
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.ProcessingAction,
		io.renbeza.client.Action,
		io.renbeza.client.FailureHandler,
		io.renbeza.client.FailureHandlerOnFailure,
		io.renbeza.client.CallbackMethod
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler:IO.Renbeza.Client.IProcessingActionInvoker, renbeza-client-xamarin\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.ReleaseRenbeza, renbeza-client-xamarin", ReleaseRenbeza.class, __md_methods);
	}


	public ReleaseRenbeza (int first, int second)
	{
		super (first, second);
		// This is false when a subclass such as ProcessConfigSamples_ReleaseAction is being
		// constructed, which leaves activation to the subclass constructor.
		if (getClass () == ReleaseRenbeza.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.ReleaseRenbeza, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Because toString is forwarded to managed code, any string concatenation or logging of this
	 * object in Java also calls into the managed side.
	 */
	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	public boolean getProcessingUpdates ()
	{
		return n_getProcessingUpdates ();
	}

	private native boolean n_getProcessingUpdates ();


	public void onSuccess (io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onSuccess (request, result);
	}

	private native void n_onSuccess (io.renbeza.client.Request request, java.lang.Object result);


	/**
	 * Subclasses can override this. ProcessConfigSamples_ReleaseAction does, so this body does not
	 * run for its instances.
	 */
	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);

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
