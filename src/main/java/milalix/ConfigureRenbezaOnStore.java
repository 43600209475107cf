/*
 * Peer for a managed store handler that extends the client library's CallbackDelegate rather than
 * ConfigAction_2. onStore passes a request, a List and a ConfigureRenbezaOnStoreCallback to
 * managed code, and toString is forwarded the same way.
 */
package milalix;

public class ConfigureRenbezaOnStore
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.config.ConfigureRenbezaOnStore,
		io.renbeza.client.Action.AwaitingCallbackMethod,
		io.renbeza.client.CallbackMethod
{
	public static final String __md_methods;
	static {
		// The onStore entry names the managed interface invoker and assembly that hold its
		// handler, while toString has no such field.
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onStore:(Lio/renbeza/client/Request;Ljava/util/List;Lio/renbeza/client/config/ConfigureRenbezaOnStoreCallback;)V:GetOnStore_Lio_renbeza_client_Request_Ljava_util_List_Lio_renbeza_client_config_ConfigureRenbezaOnStoreCallback_Handler:IO.Renbeza.Client.Config.IConfigureRenbezaOnStoreInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.ConfigureRenbezaOnStore, renbeza-client-xamarin", ConfigureRenbezaOnStore.class, __md_methods);
	}


	public ConfigureRenbezaOnStore ()
	{
		super ();
		// This is a no-argument constructor, so the activation signature is empty and the argument
		// array has no elements. As in the other peers, subclasses skip activation.
		if (getClass () == ConfigureRenbezaOnStore.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.ConfigureRenbezaOnStore, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	public void onStore (io.renbeza.client.Request p0, java.util.List p1, io.renbeza.client.config.ConfigureRenbezaOnStoreCallback p2)
	{
		n_onStore (p0, p1, p2);
	}

	private native void n_onStore (io.renbeza.client.Request p0, java.util.List p1, io.renbeza.client.config.ConfigureRenbezaOnStoreCallback p2);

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
