/*
 * Java peer of the managed GetStore action: the static block binds its native toString to the
 * managed type, the constructor creates the managed twin, and toString answers from the managed
 * side.
 */
package milalix;

public class GetStore
	extends milalix.ConfigAction_2
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.GetStore, renbeza-client-xamarin", GetStore.class, __md_methods);
	}


	public GetStore (int p0, int p1)
	{
		super (p0, p1);
		// This exact-class check keeps a subclass from activating this managed type, and the two
		// ints are passed on as Int32.
		if (getClass () == GetStore.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.GetStore, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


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
