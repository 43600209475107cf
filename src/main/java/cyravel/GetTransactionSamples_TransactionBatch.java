/*
 * Binds a Java peer for a managed transaction-batch type that extends GetTransactions, and routes
 * its one callback, onRequestOptions, to managed code through a native stub. The static block
 * binds the stub when the class initializes, before any instance exists. The constructor then
 * creates the managed counterpart. refList keeps Java objects reachable for that counterpart.
 */
package cyravel;

public class GetTransactionSamples_TransactionBatch
	extends rentevan.GetTransactions
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.GetTransactionSamples+TransactionBatch, renbeza-client-xamarin", GetTransactionSamples_TransactionBatch.class, __md_methods);
	}


	public GetTransactionSamples_TransactionBatch (int first, int second)
	{
		super (first, second);
		// Activation happens only when this exact class is constructed. A subclass peer activates
		// its own managed type instead, so it does not also activate this one.
		if (getClass () == GetTransactionSamples_TransactionBatch.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.GetTransactionSamples+TransactionBatch, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	public void onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options)
	{
		n_onRequestOptions (request, options);
	}

	private native void n_onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options);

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
