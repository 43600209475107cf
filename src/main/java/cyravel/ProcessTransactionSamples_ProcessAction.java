/*
 * Subclasses a pending-transaction processor so that a managed .NET peer handles five callbacks
 * through Mono.Android: two status queries and three event hooks. The static block binds those
 * native methods when the class loads. The constructor creates the matching peer, and each public
 * method forwards straight to its native counterpart. Objects handed to the reference list stay
 * reachable until the list is cleared.
 */
package cyravel;

public class ProcessTransactionSamples_ProcessAction
	extends rentevan.ProcessPendingTransaction
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Entries are colon-separated triples of native name, JNI signature and managed handler, one
	 * per line; the trailing empty string only closes the concatenation.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_getEarlyResult:()Z:GetGetEarlyResultHandler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onCardData:(Lio/renbeza/client/Request;Lio/renbeza/client/domain/TransactionType;Lio/renbeza/client/domain/CardData;)V:GetOnCardData_Lio_renbeza_client_Request_Lio_renbeza_client_domain_TransactionType_Lio_renbeza_client_domain_CardData_Handler\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.ProcessTransactionSamples+ProcessAction, renbeza-client-xamarin", ProcessTransactionSamples_ProcessAction.class, __md_methods);
	}


	/**
	 * The signature string names one Int32 per argument, so its order must match the boxed array.
	 */
	public ProcessTransactionSamples_ProcessAction (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer
		if (getClass () == ProcessTransactionSamples_ProcessAction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.ProcessTransactionSamples+ProcessAction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Both boolean queries return only what the managed peer decides.
	 */
	public boolean getProcessingUpdates ()
	{
		return n_getProcessingUpdates ();
	}

	private native boolean n_getProcessingUpdates ();


	public boolean getEarlyResult ()
	{
		return n_getEarlyResult ();
	}

	private native boolean n_getEarlyResult ();


	public void onProcessing (io.renbeza.client.Request request, java.lang.String text)
	{
		n_onProcessing (request, text);
	}

	private native void n_onProcessing (io.renbeza.client.Request request, java.lang.String text);


	public void onCardData (io.renbeza.client.Request request, io.renbeza.client.domain.TransactionType type, io.renbeza.client.domain.CardData data)
	{
		n_onCardData (request, type, data);
	}

	private native void n_onCardData (io.renbeza.client.Request request, io.renbeza.client.domain.TransactionType type, io.renbeza.client.domain.CardData data);


	/**
	 * Failure reports reach the managed side with the manager, request and failure objects exactly
	 * as given.
	 */
	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);

	/**
	 * The list is created on the first add, so an object that never receives references allocates
	 * no list.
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
