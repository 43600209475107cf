/*
 * Java peer for a managed request action with two type parameters, usable wherever the client
 * library expects its ActionDelegate or any of the six request-handler interfaces. Every public
 * method forwards its arguments unchanged to a private native method of the same name with an n_
 * prefix, and the static block binds these when the class loads. The callOn* and on* methods form
 * two parallel sets over the same request stages (request, options, abort, success, failure,
 * result, final and complete), and callOn* adds processing and callback. refList keeps Java
 * objects reachable for the managed side.
 */
package alnotra;

public class BaseAction_2
	extends io.renbeza.client.ActionDelegate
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
		// Eighteen entries, one per native method, each giving the Java name, the JNI signature
		// and the managed getter for its handler. Only onAbort, onComplete, onFinal, onRequest and
		// onRequestOptions add a fourth field naming IRequestHandlerInvoker, while the others,
		// including onSuccess, onFailure and onResult, name no invoker.
		__md_methods = 
			"n_callOnRequest:(Lio/renbeza/client/Request;)V:GetCallOnRequest_Lio_renbeza_client_Request_Handler\n" +
			"n_callOnRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetCallOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler\n" +
			"n_callOnAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetCallOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler\n" +
			"n_callOnProcessing:(Lio/renbeza/client/Request;Ljava/lang/String;)V:GetCallOnProcessing_Lio_renbeza_client_Request_Ljava_lang_String_Handler\n" +
			"n_callOnCallback:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/ChunkedList$Chunk;ILio/renbeza/client/Action$Callback;)V:GetCallOnCallback_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_ChunkedList_Chunk_ILio_renbeza_client_Action_Callback_Handler\n" +
			"n_callOnResult:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/Failure;)V:GetCallOnResult_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_Failure_Handler\n" +
			"n_callOnSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetCallOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_callOnFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetCallOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"n_callOnFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetCallOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_callOnComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetCallOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_onSuccess:(Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnSuccess_Lio_renbeza_client_Request_Ljava_lang_Object_Handler\n" +
			"n_onFailure:(Lio/renbeza/client/Manager;Lio/renbeza/client/Request;Lio/renbeza/client/Failure;)V:GetOnFailure_Lio_renbeza_client_Manager_Lio_renbeza_client_Request_Lio_renbeza_client_Failure_Handler\n" +
			"n_onResult:(Lio/renbeza/client/Request;Ljava/lang/Object;Lio/renbeza/client/Failure;)V:GetOnResult_Lio_renbeza_client_Request_Ljava_lang_Object_Lio_renbeza_client_Failure_Handler\n" +
			"n_onAbort:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestHandlerOnAbort$Aborted;Lio/renbeza/client/Failure;Lio/renbeza/client/Action$Callback;)V:GetOnAbort_Lio_renbeza_client_Request_Lio_renbeza_client_RequestHandlerOnAbort_Aborted_Lio_renbeza_client_Failure_Lio_renbeza_client_Action_Callback_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onComplete:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnComplete_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onFinal:(Lio/renbeza/client/Manager;Ljava/lang/Long;Lio/renbeza/client/Request;Ljava/lang/Object;)V:GetOnFinal_Lio_renbeza_client_Manager_Ljava_lang_Long_Lio_renbeza_client_Request_Ljava_lang_Object_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequest:(Lio/renbeza/client/Request;)V:GetOnRequest_Lio_renbeza_client_Request_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"n_onRequestOptions:(Lio/renbeza/client/Request;Lio/renbeza/client/RequestOptions;)V:GetOnRequestOptions_Lio_renbeza_client_Request_Lio_renbeza_client_RequestOptions_Handler:IO.Renbeza.Client.IRequestHandlerInvoker, renbeza-client-xamarin\n" +
			"";
		// This runs once at class load, before any instance or native call exists; the backtick
		// form is the managed name of the generic type.
		mono.android.Runtime.register ("IO.Renbeza.Client.BaseAction`2, renbeza-client-xamarin", BaseAction_2.class, __md_methods);
	}


	/**
	 * first and second go both to ActionDelegate and, boxed as Integers, to the managed
	 * constructor, whose parameter list is two colon-separated System.Int32 types in the same
	 * order.
	 */
	public BaseAction_2 (int first, int second)
	{
		super (first, second);
		// Only the exact class activates here, and a subclass of this peer skips the call.
		if (getClass () == BaseAction_2.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.BaseAction`2, renbeza-client-xamarin", "System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { first, second });
	}


	/**
	 * Each public method below is a one-line hand-off with no check or conversion on this side, so
	 * null arguments reach the managed handler as null.
	 */
	public void callOnRequest (io.renbeza.client.Request request)
	{
		n_callOnRequest (request);
	}

	/**
	 * Any change to a native parameter list must also change its signature in __md_methods, or the
	 * native lookup fails for that method.
	 */
	private native void n_callOnRequest (io.renbeza.client.Request request);


	public void callOnRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options)
	{
		n_callOnRequestOptions (request, options);
	}

	private native void n_callOnRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options);


	public void callOnAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback)
	{
		n_callOnAbort (request, aborted, failure, callback);
	}

	private native void n_callOnAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback);


	public void callOnProcessing (io.renbeza.client.Request request, java.lang.String message)
	{
		n_callOnProcessing (request, message);
	}

	private native void n_callOnProcessing (io.renbeza.client.Request request, java.lang.String message);


	public void callOnCallback (io.renbeza.client.Request request, java.lang.Object result, io.renbeza.client.ChunkedList.Chunk chunk, int index, io.renbeza.client.Action.Callback callback)
	{
		n_callOnCallback (request, result, chunk, index, callback);
	}

	private native void n_callOnCallback (io.renbeza.client.Request request, java.lang.Object result, io.renbeza.client.ChunkedList.Chunk chunk, int index, io.renbeza.client.Action.Callback callback);


	public void callOnResult (io.renbeza.client.Request request, java.lang.Object result, io.renbeza.client.Failure failure)
	{
		n_callOnResult (request, result, failure);
	}

	private native void n_callOnResult (io.renbeza.client.Request request, java.lang.Object result, io.renbeza.client.Failure failure);


	public void callOnSuccess (io.renbeza.client.Request request, java.lang.Object result)
	{
		n_callOnSuccess (request, result);
	}

	private native void n_callOnSuccess (io.renbeza.client.Request request, java.lang.Object result);


	public void callOnFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_callOnFailure (manager, request, failure);
	}

	private native void n_callOnFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);


	/**
	 * id is a boxed Long and so may be null, unlike a long primitive; the signature spells it
	 * Ljava/lang/Long;.
	 */
	public void callOnFinal (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_callOnFinal (manager, id, request, result);
	}

	private native void n_callOnFinal (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result);


	public void callOnComplete (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_callOnComplete (manager, id, request, result);
	}

	private native void n_callOnComplete (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result);


	/**
	 * Each on* method reaches its own n_on* native, separate from the matching n_callOn* one, so
	 * managed code can handle the two sets differently.
	 */
	public void onSuccess (io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onSuccess (request, result);
	}

	private native void n_onSuccess (io.renbeza.client.Request request, java.lang.Object result);


	public void onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure)
	{
		n_onFailure (manager, request, failure);
	}

	private native void n_onFailure (io.renbeza.client.Manager manager, io.renbeza.client.Request request, io.renbeza.client.Failure failure);


	public void onResult (io.renbeza.client.Request request, java.lang.Object result, io.renbeza.client.Failure failure)
	{
		n_onResult (request, result, failure);
	}

	private native void n_onResult (io.renbeza.client.Request request, java.lang.Object result, io.renbeza.client.Failure failure);


	/**
	 * The class also implements RequestHandlerOnAbort, yet its table entry binds onAbort through
	 * IRequestHandlerInvoker; this one method serves both interfaces.
	 */
	public void onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback)
	{
		n_onAbort (request, aborted, failure, callback);
	}

	private native void n_onAbort (io.renbeza.client.Request request, io.renbeza.client.RequestHandlerOnAbort.Aborted aborted, io.renbeza.client.Failure failure, io.renbeza.client.Action.Callback callback);


	public void onComplete (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onComplete (manager, id, request, result);
	}

	private native void n_onComplete (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result);


	public void onFinal (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result)
	{
		n_onFinal (manager, id, request, result);
	}

	private native void n_onFinal (io.renbeza.client.Manager manager, java.lang.Long id, io.renbeza.client.Request request, java.lang.Object result);


	public void onRequest (io.renbeza.client.Request request)
	{
		n_onRequest (request);
	}

	private native void n_onRequest (io.renbeza.client.Request request);


	public void onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options)
	{
		n_onRequestOptions (request, options);
	}

	private native void n_onRequestOptions (io.renbeza.client.Request request, io.renbeza.client.RequestOptions options);

	/**
	 * The list is created only on the first add, so an instance that never receives a reference
	 * carries none; it is a raw list that holds objects of any type.
	 */
	private java.util.ArrayList refList;
	/**
	 * Each call appends, so an object added twice is held twice until the next clear.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Empties the list but keeps it allocated, and a null list, meaning nothing was ever added,
	 * makes this a no-op.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
