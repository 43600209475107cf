/*
 * Lets a managed .NET peer supply the text form of this transaction action. Registration of the
 * native toString happens once when the class loads, before any instance exists, and construction
 * then builds the peer from two ints. References added later stay reachable until
 * monodroidClearReferences empties the list.
 */
package rentevan;

public class GetReceipt
	extends rentevan.TransactionAction_2
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.GetReceipt, renbeza-client-xamarin", GetReceipt.class, __md_methods);
	}


	public GetReceipt (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer
		if (getClass () == GetReceipt.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.GetReceipt, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Returns the managed string as is.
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
