/*
 * Exposes a managed generic transaction action to the io.renbeza.client library, implementing its
 * transaction action, action and failure-handler interfaces. The library reaches the action
 * through request, options, processing, abort, complete and final callbacks, plus success and
 * failure. Each override passes its arguments unchanged to a private native method run by the
 * managed peer. The static block must register the type before those native methods can be
 * resolved, and class initialization runs it before the first constructor.
 */
package rentevan;

public class TransactionAction_2
	extends alnotra.BaseAction_2
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.transaction.TransactionAction,
		io.renbeza.client.Action,
		io.renbeza.client.FailureHandler,
		io.renbeza.client.FailureHandlerOnFailure,
		io.renbeza.client.CallbackMethod
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries pair each native method with its JNI signature and handler getter; for example
		// the onComplete signature
		// (Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V
		// reads as Manager, Long, Request and Object in, nothing out. Only the last two entries
		// add an invoker type, telling the runtime which managed interface declares them.
		__md_methods = 
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler\n" +
			"n_onProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.Transaction.ITransactionActionInvoker, renbeza-client-xamarin\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler:IO.Renbeza.Client.IFailureHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// The `2 suffix marks a managed type with two type parameters; on the Java side the
		// generic arguments are absent, so results travel as Object.
		mono.android.Runtime.register ("IO.Renbeza.Client.Transaction.Action.TransactionAction`2, renbeza-client-xamarin", TransactionAction_2.class, __md_methods);
	}


	public TransactionAction_2 (int first, int second)
	{
		super (first, second);
		// Activation runs only for this exact class; a subclass's own constructor activates its
		// type instead, so one object never gets two peers.
		if (getClass () == TransactionAction_2.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.Transaction.Action.TransactionAction`2, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	@Override
	public void onRequest (io.renbeza.client.Request request)
	{
		n_onRequest (request);
	}

	private native void n_onRequest (io.renbeza.client.Request request);


	@Override
	public void onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options)
	{
		n_onRequestOptions (request, options);
	}

	private native void n_onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options);


	@Override
	public void onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback)
	{
		// aborted, failure and callback are handed on as received; any reply through callback is
		// made in managed code.
		n_onAbort (request, aborted, failure, callback);
	}

	private native void n_onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback);


	@Override
	public void onProcessing (io.renbeza.client.Request request, java.lang.String text)
	{
		n_onProcessing (request, text);
	}

	private native void n_onProcessing (io.renbeza.client.Request request, java.lang.String text);


	@Override
	public void onComplete (io.renbeza.client.Manager manager, java.lang.Long value, io.renbeza.client.Request request, java.lang.Object result)
	{
		// The Long is forwarded boxed and never unboxed here, so a null value reaches managed code
		// without a NullPointerException.
		n_onComplete (manager, value, request, result);
	}

	private native void n_onComplete (io.renbeza.client.Manager manager, java.lang.Long value, io.renbeza.client.Request request, java.lang.Object result);


	@Override
	public void onFinal (io.renbeza.client.Manager manager, java.lang.Long value, io.renbeza.client.Request request, java.lang.Object result)
	{
		// Shares onComplete's signature but has its own native method and handler, so the two
		// callbacks stay distinct.
		n_onFinal (manager, value, request, result);
	}

	private native void n_onFinal (io.renbeza.client.Manager manager, java.lang.Long value, io.renbeza.client.Request request, java.lang.Object result);


	@Override
	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	@Override
	public void onSuccess (io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onSuccess (request, result);
	}

	private native void n_onSuccess (io.renbeza.client.Request request, java.lang.Object result);


	@Override
	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Keeps objects handed to the managed peer strongly reachable from this Java object until
		// monodroidClearReferences empties the list, which is then kept for reuse.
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
