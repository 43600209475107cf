/*
 * Extends a list-style transaction action whose toString is served by a managed .NET peer. The
 * static block registers the native method before first use, and the constructor builds the peer.
 * The reference list is created only when first needed and keeps added objects alive until it is
 * cleared.
 */
package rentevan;

public class GetTransactions
	extends rentevan.ListTransactionAction_3
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.GetTransactions, renbeza-client-xamarin", GetTransactions.class, __md_methods);
	}


	public GetTransactions (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer
		if (getClass () == GetTransactions.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.GetTransactions, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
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
		// Clearing keeps the list object for later adds, and does nothing if no list was ever
		// created.
		if (refList != null)
			refList.clear ();
	}
}
