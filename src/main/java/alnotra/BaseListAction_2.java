/*
 * Exposes a managed list-action type to Java as a subclass of io.renbeza.client.ListActionDelegate
 * that also implements the request-handler and callback-method interfaces. The static initializer
 * registers the class and its method table with mono.android.Runtime when the class is first
 * initialized, so every private native method is bound before any instance runs. Each public
 * override only forwards its arguments to the matching n_ native method, whose body lives on the
 * managed side. The constructor activates the managed peer, and the monodroid reference methods
 * keep Java objects reachable for the peer's garbage-collection bridge.
 */
package alnotra;

public class BaseListAction_2
	extends io.renbeza.client.ListActionDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.RequestHandler,
		io.renbeza.client.RequestHandlerOnAbort,
		io.renbeza.client.CallbackMethod,
		io.renbeza.client.RequestHandlerOnFinal,
		io.renbeza.client.RequestHandlerOnRequest,
		io.renbeza.client.RequestHandlerOnRequestOptions
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry is name, JNI signature and handler separated by colons and ended by a
		// newline. Entries with a fourth field name the managed invoker type and assembly that
		// supply the handler, which here covers the on* methods of the request-handler interfaces.
		// The callOn* entries carry no such field and use handlers of the registered type itself.
		// The trailing empty string lets the concatenation close on the last newline.
		__md_methods = 
			"n_callOnRequest:(Lio/renbeza/client/Request;)V:GetCallOnRequest_Lio_renbeza_client_Request_Handler\n" +
			"n_callOnRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetCallOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler\n" +
			"n_callOnAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetCallOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler\n" +
			"n_callOnProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetCallOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_callOnCardData:(Lio/renbeza/client/Request;Lio/renbeza/client/domain/TransactionType;Lio/renbeza/client/domain/CardData;)V:GetCallOnCardData_Lio_renbeza_client_Request_Lio_renbeza_client_domain_TransactionType_Lio_renbeza_client_domain_CardData_Handler\n" +
			"n_callOnCallback:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/ChunkedList$Chunk;ILio/renbeza/client/Action$Callback;)V:GetCallOnCallback_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_ChunkedList_Chunk_ILio_renbeza_client_Action_Callback_Handler\n" +
			"n_callOnSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetCallOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_callOnSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/ChunkedList$Chunk;)V:GetCallOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_ChunkedList_Chunk_Handler\n" +
			"n_callOnFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetCallOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"n_callOnFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetCallOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_callOnComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetCallOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// Runs once, at class initialization. The backtick-2 suffix is the managed name for a type
		// with two generic parameters, and binding the class to it is what lets calls to the n_
		// methods reach the handlers listed above.
		mono.android.Runtime.register ("IO.Renbeza.Client.BaseListAction`2, renbeza-client-xamarin", BaseListAction_2.class, __md_methods);
	}


	/**
	 * Both ints go to the superclass before activation, so the Java base state exists when the
	 * managed peer is created.
	 */
	public BaseListAction_2 (int p0, int p1)
	{
		super (p0, p1);
		// Activation happens only when the exact class is BaseListAction_2. A subclass has a
		// different getClass() and activates its own managed type from its own constructor, which
		// avoids a second managed peer. The signature string lists one managed type per argument,
		// separated by a colon, in the same order as p0 and p1.
		if (getClass () == BaseListAction_2.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.BaseListAction`2, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1 });
	}


	/**
	 * Like every override below, this does no work in Java, and its effect depends entirely on the
	 * managed handler bound to n_callOnRequest.
	 */
	@Override
	public void callOnRequest (io.renbeza.client.Request p0)
	{
		n_callOnRequest (p0);
	}

	private native void n_callOnRequest (io.renbeza.client.Request p0);


	@Override
	public void callOnRequestOptions (io.renbeza.client.Request p0, io.renbeza.client.RequestOptions p1)
	{
		n_callOnRequestOptions (p0, p1);
	}

	private native void n_callOnRequestOptions (io.renbeza.client.Request p0, io.renbeza.client.RequestOptions p1);


	@Override
	public void callOnAbort (io.renbeza.client.Request p0, io.renbeza.client.RequestHandlerOnAbort.Aborted p1, io.renbeza.client.Failure p2, io.renbeza.client.Action.Callback p3)
	{
		n_callOnAbort (p0, p1, p2, p3);
	}

	private native void n_callOnAbort (io.renbeza.client.Request p0, io.renbeza.client.RequestHandlerOnAbort.Aborted p1, io.renbeza.client.Failure p2, io.renbeza.client.Action.Callback p3);


	@Override
	public void callOnProcessing (io.renbeza.client.Request p0, java.lang.String p1)
	{
		n_callOnProcessing (p0, p1);
	}

	private native void n_callOnProcessing (io.renbeza.client.Request p0, java.lang.String p1);


	@Override
	public void callOnCardData (io.renbeza.client.Request p0, io.renbeza.client.domain.TransactionType p1, io.renbeza.client.domain.CardData p2)
	{
		n_callOnCardData (p0, p1, p2);
	}

	private native void n_callOnCardData (io.renbeza.client.Request p0, io.renbeza.client.domain.TransactionType p1, io.renbeza.client.domain.CardData p2);


	@Override
	public void callOnCallback (io.renbeza.client.Request p0, java.lang.Object p1, io.renbeza.client.ChunkedList.Chunk p2, int p3, io.renbeza.client.Action.Callback p4)
	{
		n_callOnCallback (p0, p1, p2, p3, p4);
	}

	private native void n_callOnCallback (io.renbeza.client.Request p0, java.lang.Object p1, io.renbeza.client.ChunkedList.Chunk p2, int p3, io.renbeza.client.Action.Callback p4);


	/**
	 * The two callOnSuccess overloads map to separate table entries because their JNI signatures
	 * differ by the trailing Chunk, so the managed side receives them through different handlers.
	 */
	@Override
	public void callOnSuccess (io.renbeza.client.Request p0, java.lang.Object p1)
	{
		n_callOnSuccess (p0, p1);
	}

	private native void n_callOnSuccess (io.renbeza.client.Request p0, java.lang.Object p1);


	@Override
	public void callOnSuccess (io.renbeza.client.Request p0, java.lang.Object p1, io.renbeza.client.ChunkedList.Chunk p2)
	{
		n_callOnSuccess (p0, p1, p2);
	}

	private native void n_callOnSuccess (io.renbeza.client.Request p0, java.lang.Object p1, io.renbeza.client.ChunkedList.Chunk p2);


	@Override
	public void callOnFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2)
	{
		n_callOnFailure (p0, p1, p2);
	}

	private native void n_callOnFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2);


	/**
	 * callOnFinal and callOnComplete take the same four arguments, including a boxed Long that may
	 * be null, yet are registered to distinct handlers. Swapping them would change which managed
	 * method runs.
	 */
	@Override
	public void callOnFinal (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3)
	{
		n_callOnFinal (p0, p1, p2, p3);
	}

	private native void n_callOnFinal (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3);


	@Override
	public void callOnComplete (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3)
	{
		n_callOnComplete (p0, p1, p2, p3);
	}

	private native void n_callOnComplete (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3);


	/**
	 * The on* overrides from here down implement the handler interfaces and are dispatched through
	 * the interface invoker named in their table entries rather than through the callOn* handlers.
	 */
	@Override
	public void onFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2)
	{
		n_onFailure (p0, p1, p2);
	}

	private native void n_onFailure (io.renbeza.client.Manager p0, io.renbeza.client.Request p1, io.renbeza.client.Failure p2);


	@Override
	public void onAbort (io.renbeza.client.Request p0, io.renbeza.client.RequestHandlerOnAbort.Aborted p1, io.renbeza.client.Failure p2, io.renbeza.client.Action.Callback p3)
	{
		n_onAbort (p0, p1, p2, p3);
	}

	private native void n_onAbort (io.renbeza.client.Request p0, io.renbeza.client.RequestHandlerOnAbort.Aborted p1, io.renbeza.client.Failure p2, io.renbeza.client.Action.Callback p3);


	@Override
	public void onComplete (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3)
	{
		n_onComplete (p0, p1, p2, p3);
	}

	private native void n_onComplete (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3);


	@Override
	public void onFinal (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3)
	{
		n_onFinal (p0, p1, p2, p3);
	}

	private native void n_onFinal (io.renbeza.client.Manager p0, java.lang.Long p1, io.renbeza.client.Request p2, java.lang.Object p3);


	@Override
	public void onRequest (io.renbeza.client.Request p0)
	{
		n_onRequest (p0);
	}

	private native void n_onRequest (io.renbeza.client.Request p0);


	@Override
	public void onRequestOptions (io.renbeza.client.Request p0, io.renbeza.client.RequestOptions p1)
	{
		n_onRequestOptions (p0, p1);
	}

	private native void n_onRequestOptions (io.renbeza.client.Request p0, io.renbeza.client.RequestOptions p1);

	/**
	 * Holds strong Java references that the managed side adds, keeping those objects reachable
	 * while this peer lives. It stays null until the first addition.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Created lazily, so peers that never receive a reference allocate no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing empties the list rather than discarding it and does nothing when no reference
		// was ever added, so repeated calls are harmless.
		if (refList != null)
			refList.clear ();
	}
}
