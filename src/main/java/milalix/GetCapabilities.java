/*
 * Peer for a managed configuration action that adds only toString on top of ConfigAction_2. All
 * other callbacks and the two-int constructor come from the parent, and only toString is
 * registered under this type.
 */
package milalix;

public class GetCapabilities
	extends milalix.ConfigAction_2
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.GetCapabilities, renbeza-client-xamarin", GetCapabilities.class, __md_methods);
	}


	public GetCapabilities (int p0, int p1)
	{
		super (p0, p1);
		if (getClass () == GetCapabilities.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.GetCapabilities, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	/**
	 * Dispatches through this class's own registered n_toString rather than the parent's private
	 * one.
	 */
	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();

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
