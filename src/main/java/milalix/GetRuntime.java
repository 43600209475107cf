/*
 * Peer for a managed action built on ListConfigAction_3 instead of ConfigAction_2, registering
 * only toString. Construction passes both ints to ListConfigAction_3, then activates GetRuntime's
 * managed object when the class is exactly GetRuntime.
 */
package milalix;

public class GetRuntime
	extends milalix.ListConfigAction_3
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.GetRuntime, renbeza-client-xamarin", GetRuntime.class, __md_methods);
	}


	public GetRuntime (int p0, int p1)
	{
		super (p0, p1);
		if (getClass () == GetRuntime.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.GetRuntime, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();

	/**
	 * As in the other peers, objects added here stay reachable from Java until
	 * monodroidClearReferences runs.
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
