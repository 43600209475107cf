/*
 * Subclasses a transaction action so that its text form comes from a managed .NET peer. The static
 * block binds the native toString at class load. The constructor creates the peer from the same
 * two ints given to the superclass. Held references are kept in a lazily created list.
 */
package rentevan;

public class CancelTransaction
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
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.CancelTransaction, renbeza-client-xamarin", CancelTransaction.class, __md_methods);
	}


	public CancelTransaction (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer
		if (getClass () == CancelTransaction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.CancelTransaction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * This replaces Object.toString, so string concatenation and logging show the managed text.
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
