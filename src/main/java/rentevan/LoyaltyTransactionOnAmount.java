/*
 * Binds a Java callback object to a managed peer that receives a request, a loyalty token and an
 * Action.Callback. The static block registers the type and its two native methods, and the
 * constructor activates the managed instance. After that, onAmount and toString just forward to
 * managed code.
 */
package rentevan;

public class LoyaltyTransactionOnAmount
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.transaction.LoyaltyTransactionOnAmount,
		io.renbeza.client.Action.AwaitingCallbackMethod,
		io.renbeza.client.CallbackMethod
{
/** @hide */
	public static final String __md_methods;
	static {
		// Only two entries: toString, and onAmount with its invoker type, so these are the only
		// calls bound to managed handlers.
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onAmount:(Lio/renbeza/client/Request;Lio/renbeza/client/domain/LoyaltyToken;Lio/renbeza/client/Action$Callback;)V:GetOnAmount_Lio_renbeza_client_Request_Lio_renbeza_client_domain_LoyaltyToken_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.Transaction.ILoyaltyTransactionOnAmountInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.LoyaltyTransactionOnAmount, renbeza-client-xamarin", LoyaltyTransactionOnAmount.class, __md_methods);
	}


	public LoyaltyTransactionOnAmount ()
	{
		super ();
		// Activation passes an empty argument array to match this no-argument constructor. A
		// subclass fails the exact-class test and skips it.
		if (getClass () == LoyaltyTransactionOnAmount.class) {
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.LoyaltyTransactionOnAmount, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
		}
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	/**
	 * Whether and how the callback is invoked is decided entirely by the managed handler. This
	 * method returns as soon as the native call does.
	 */
	public void onAmount (io.renbeza.client.Request request, io.renbeza.client.domain.LoyaltyToken token, io.renbeza.client.Action.Callback callback)
	{
		n_onAmount (request, token, callback);
	}

	private native void n_onAmount (io.renbeza.client.Request request, io.renbeza.client.domain.LoyaltyToken token, io.renbeza.client.Action.Callback callback);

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
