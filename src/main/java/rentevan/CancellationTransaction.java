/*
 * Routes toString of this transaction action to a managed .NET peer through Mono.Android. Class
 * loading registers the single native method. Construction passes two ints to the superclass and
 * to the managed constructor in the same order. Objects added to the reference list stay reachable
 * until it is cleared.
 */
package rentevan;

public class CancellationTransaction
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
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.CancellationTransaction, renbeza-client-xamarin", CancellationTransaction.class, __md_methods);
	}


	public CancellationTransaction (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer
		if (getClass () == CancellationTransaction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.CancellationTransaction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Any caller that prints or concatenates this object gets the string the managed side builds.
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
