/*
 * Java peer of the managed LaunchRenbeza action, with toString served by native managed code and
 * other behaviour inherited from ConfigAction_2.
 */
package milalix;

public class LaunchRenbeza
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
		// Registers the managed LaunchRenbeza type for this class; natives stay unbound until this
		// has run.
		mono.android.Runtime.register ("IO.Renbeza.Client.Config.Action.LaunchRenbeza, renbeza-client-xamarin", LaunchRenbeza.class, __md_methods);
	}


	public LaunchRenbeza (int p0, int p1)
	{
		super (p0, p1);
		// Both constructor ints are forwarded to the managed constructor, typed Int32, and only
		// when this exact class is built.
		if (getClass () == LaunchRenbeza.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Config.Action.LaunchRenbeza, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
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

	/**
	 * Empties refList but keeps the list, so later adds reuse it; the objects it held are no
	 * longer kept reachable from here.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
