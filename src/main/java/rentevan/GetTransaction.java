/*
 * Extends a transaction action and hands its toString to a managed .NET peer through Mono.Android.
 */
package rentevan;

public class GetTransaction
	extends rentevan.TransactionAction_2
	implements
		mono.android.IGCUserPeer
{
	/**
	 * The single entry binds native toString, which takes nothing and returns a java.lang.String,
	 * to the managed handler named after the second colon.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.GetTransaction, renbeza-client-xamarin", GetTransaction.class, __md_methods);
	}


	/**
	 * The arguments are boxed in declaration order to match the two Int32 entries of the signature
	 * string.
	 */
	public GetTransaction (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer
		if (getClass () == GetTransaction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.GetTransaction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();

	/**
	 * The list is created on first use.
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
