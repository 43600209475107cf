/*
 * Java peer of the managed GetStores list action; its one override, toString, is answered by
 * managed code once the static block has registered the type.
 */
package milalix;

public class GetStores
	extends milalix.ListConfigAction_3
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per line, with the name, JNI signature and handler getter joined by
		// colons.
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.GetStores, renbeza-client-xamarin", GetStores.class, __md_methods);
	}


	public GetStores (int p0, int p1)
	{
		super (p0, p1);
		if (getClass () == GetStores.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.GetStores, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is made on the first add, so clearing before any add does nothing.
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
