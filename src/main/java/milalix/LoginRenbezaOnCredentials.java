/*
 * Java peer of the managed LoginRenbezaOnCredentials callback, a CallbackDelegate that also
 * implements the config-side credentials interface. When the client library calls onCredentials
 * with the request, login state, key and callback, the arguments go straight to managed code,
 * which decides what to do with them. toString is likewise answered by the managed type.
 */
package milalix;

public class LoginRenbezaOnCredentials
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.config.LoginRenbezaOnCredentials,
		io.renbeza.client.Action.AwaitingCallbackMethod,
		io.renbeza.client.CallbackMethod
{
/** @hide */
	public static final String __md_methods;
	static {
		// onCredentials resolves through ILoginRenbezaOnCredentialsInvoker, so its managed handler
		// comes from the interface binding and not from this class.
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onCredentials:(Lio/renbeza/client/Request;Lio/renbeza/client/config/LoginRenbeza$State;Lio/renbeza/client/RenbezaKey;Lio/renbeza/client/Action$Callback;)V:GetOnCredentials_Lio_renbeza_client_Request_Lio_renbeza_client_config_LoginRenbeza_State_Lio_renbeza_client_RenbezaKey_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.Config.ILoginRenbezaOnCredentialsInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.LoginRenbezaOnCredentials, renbeza-client-xamarin", LoginRenbezaOnCredentials.class, __md_methods);
	}


	public LoginRenbezaOnCredentials ()
	{
		super ();
		// The no-argument constructor activates with an empty type signature and an empty argument
		// array, since there are no constructor parameters to describe.
		if (getClass () == LoginRenbezaOnCredentials.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.LoginRenbezaOnCredentials, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	/**
	 * The RenbezaKey and the callback are not stored on the Java side; any retention is up to
	 * managed code, for example through monodroidAddReference.
	 */
	public void onCredentials (io.renbeza.client.Request p0, io.renbeza.client.config.LoginRenbeza.State p1, io.renbeza.client.RenbezaKey p2, io.renbeza.client.Action.Callback p3)
	{
		n_onCredentials (p0, p1, p2, p3);
	}

	private native void n_onCredentials (io.renbeza.client.Request p0, io.renbeza.client.config.LoginRenbeza.State p1, io.renbeza.client.RenbezaKey p2, io.renbeza.client.Action.Callback p3);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing when refList was never created.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
