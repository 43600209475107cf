/*
 * Subclasses a payment transaction so that a managed .NET peer answers its status queries and
 * processing callbacks through Mono.Android. Loading the class runs the static block, which binds
 * six native methods to the managed type. The constructor then creates the peer. Every public
 * callback passes its arguments unchanged to its native twin and returns whatever that gives back.
 * A reference list keeps Java objects reachable for as long as this object lives.
 */
package cyravel;

public class ProcessTransactionSamples_PaymentAction
	extends rentevan.PaymentTransaction
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Each newline-ended entry holds a native name, a JNI signature and a managed handler, split
	 * by colons; for instance ()Z means no arguments and a boolean result. A native method without
	 * an entry here stays unbound.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getProcessingUpdates:()Z:GetGetProcessingUpdatesHandler\n" +
			"n_getEarlyResult:()Z:GetGetEarlyResultHandler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onCardData:(Lio/renbeza/client/Request;Lio/renbeza/client/domain/TransactionType;Lio/renbeza/client/domain/CardData;)V:GetOnCardData_Lio_renbeza_client_Request_Lio_renbeza_client_domain_TransactionType_Lio_renbeza_client_domain_CardData_Handler\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"";
		// Binds the native callbacks to the managed type
		mono.android.Runtime.register ("IO.Renbeza.Client.Samples.ProcessTransactionSamples+PaymentAction, renbeza-client-xamarin", ProcessTransactionSamples_PaymentAction.class, __md_methods);
	}


	/**
	 * Both ints reach the superclass constructor first and then the managed constructor, boxed in
	 * the same order as the two type names in the colon-separated signature string.
	 */
	public ProcessTransactionSamples_PaymentAction (int first, int second)
	{
		super (first, second);
		// Subclasses activate their own managed peer
		if (getClass () == ProcessTransactionSamples_PaymentAction.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Samples.ProcessTransactionSamples+PaymentAction, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * The answer comes entirely from the managed override, and Java adds no default.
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


	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);


	/**
	 * The Long is boxed, so a null value is passed on as null.
	 */
	public void onFinal (io.renbeza.client.Manager manager, java.lang.Long value, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onFinal (manager, value, request, result);
	}

	private native void n_onFinal (io.renbeza.client.Manager manager, java.lang.Long value, io.renbeza.client.Request request, java.lang.Object result);

	/**
	 * The list is filled lazily on the first add, and objects held here are kept from being
	 * collected while this object is reachable.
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
