/*
 * Subclasses a list-style transaction action so that a managed .NET peer answers its toString. The
 * static block registers that one native method when the class loads. The constructor passes both
 * ints to the superclass and, for this exact class, on to the managed constructor. A lazily built
 * list holds references for the peer.
 */
package rentevan;

public class GetBatches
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
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.GetBatches, renbeza-client-xamarin", GetBatches.class, __md_methods);
	}


	public GetBatches (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer
		if (getClass () == GetBatches.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.GetBatches, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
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
