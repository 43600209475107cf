/*
 * Extends Callback_1 with the card-data callback interface and forwards toString and onCardData to
 * native methods registered for its own managed type when the class is initialized.
 */
package alnotra;

public class CardDataCallback
	extends alnotra.Callback_1
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.transaction.CardTransactionActionOnCardData,
		io.renbeza.client.CallbackMethod
{
/** @hide */
	public static final String __md_methods;
	static {
		// Only methods this class declares are listed. The inherited invoke, onRequest and onAbort
		// keep the bindings made when Callback_1 was registered.
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onCardData:(Lio/renbeza/client/Request;Lio/renbeza/client/domain/TransactionType;Lio/renbeza/client/domain/CardData;)V:GetOnCardData_Lio_renbeza_client_Request_Lio_renbeza_client_domain_TransactionType_Lio_renbeza_client_domain_CardData_Handler:IO.Renbeza.Client.Transaction.ICardTransactionActionOnCardDataInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.CardDataCallback, renbeza-client-xamarin", CardDataCallback.class, __md_methods);
	}


	public CardDataCallback ()
	{
		super ();
		// super() first runs Callback_1's constructor, whose class check fails for this type, so
		// for a CardDataCallback instance the managed peer is activated only here.
		if (getClass () == CardDataCallback.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.CardDataCallback, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	@Override
	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	@Override
	public void onCardData (io.renbeza.client.Request p0, io.renbeza.client.domain.TransactionType p1, io.renbeza.client.domain.CardData p2)
	{
		n_onCardData (p0, p1, p2);
	}

	private native void n_onCardData (io.renbeza.client.Request p0, io.renbeza.client.domain.TransactionType p1, io.renbeza.client.domain.CardData p2);

	/**
	 * Because the parent's list is private, references added through this override go into this
	 * list and not the parent's.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
