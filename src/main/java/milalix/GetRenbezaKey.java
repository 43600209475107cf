/*
 * Peer for a managed action that extends ConfigAction_2 and registers only toString. The inherited
 * callbacks reach managed code through the parent's registration.
 */
package milalix;

public class GetRenbezaKey
	extends milalix.ConfigAction_2
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.GetRenbezaKey, renbeza-client-xamarin", GetRenbezaKey.class, __md_methods);
	}


	public GetRenbezaKey (int p0, int p1)
	{
		super (p0, p1);
		// Activation runs only when the runtime class is exactly GetRenbezaKey.
		if (getClass () == GetRenbezaKey.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.GetRenbezaKey, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();

	/**
	 * Holds added objects strongly. The list is made on the first add and emptied, not released,
	 * on clear.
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
