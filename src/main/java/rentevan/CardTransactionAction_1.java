/*
 * Subclasses a transaction action whose card-data callbacks are answered by a managed .NET peer.
 * At class load the static block binds two native methods that share one JNI signature but have
 * different managed handlers, and the constructor then creates the peer. callOnCardData and
 * onCardData each forward the request, transaction type and card data unchanged to their own
 * native twin, so which managed code runs depends on which Java method the caller picks.
 */
package rentevan;

public class CardTransactionAction_1
	extends rentevan.TransactionAction_2
	implements
		mono.android.IGCUserPeer
{
	/**
	 * The two entries differ only in native name and handler name. The backtick and count in the
	 * registration name are the .NET form for a generic type.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_callOnCardData:(Lio/renbeza/client/Request;Lio/renbeza/client/domain/TransactionType;Lio/renbeza/client/domain/CardData;)V:GetCallOnCardData_Lio_renbeza_client_Request_Lio_renbeza_client_domain_TransactionType_Lio_renbeza_client_domain_CardData_Handler\n" +
			"n_onCardData:(Lio/renbeza/client/Request;Lio/renbeza/client/domain/TransactionType;Lio/renbeza/client/domain/CardData;)V:GetOnCardData_Lio_renbeza_client_Request_Lio_renbeza_client_domain_TransactionType_Lio_renbeza_client_domain_CardData_Handler\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.CardTransactionAction`1, renbeza-client-xamarin", CardTransactionAction_1.class, __md_methods);
	}


	public CardTransactionAction_1 (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer
		if (getClass () == CardTransactionAction_1.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.CardTransactionAction`1, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Forwards without checking its arguments, so any null reaches the managed handler as null.
	 */
	public void callOnCardData (io.renbeza.client.Request request, io.renbeza.client.domain.TransactionType type, io.renbeza.client.domain.CardData data)
	{
		n_callOnCardData (request, type, data);
	}

	private native void n_callOnCardData (io.renbeza.client.Request request, io.renbeza.client.domain.TransactionType type, io.renbeza.client.domain.CardData data);


	public void onCardData (io.renbeza.client.Request request, io.renbeza.client.domain.TransactionType type, io.renbeza.client.domain.CardData data)
	{
		n_onCardData (request, type, data);
	}

	private native void n_onCardData (io.renbeza.client.Request request, io.renbeza.client.domain.TransactionType type, io.renbeza.client.domain.CardData data);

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
