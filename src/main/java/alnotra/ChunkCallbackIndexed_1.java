/*
 * Lets Java code call a managed callback that also receives a chunk index. Loading the class
 * registers it and its native method table with the Mono runtime, and the no-argument constructor
 * creates the managed counterpart. invoke and toString then hand each call to native methods bound
 * by that registration. Objects given to monodroidAddReference stay reachable from this instance
 * until monodroidClearReferences runs.
 */
package alnotra;


/**
 * Java-side peer for the managed generic type ChunkCallbackIndexed`1, so Renbeza's chunk iteration
 * can call into managed code with a chunk index as well as the chunk.
 */
public class ChunkCallbackIndexed_1
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.ChunkCallbackIndexed
{
	public static final String __md_methods;
	static {
		// Each entry holds a method name, its JNI signature, a handler getter and, for interface
		// methods, the managed invoker type. The invoke signature (Object, boolean, Chunk, int)
		// returning boolean has to match n_invoke's Java parameters exactly.
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_invoke:(Ljava/lang/Object;ZLio/renbeza/client/ChunkedList$Chunk;I)Z:GetInvoke_Ljava_lang_Object_ZLio_renbeza_client_ChunkedList_Chunk_IHandler:IO.Renbeza.Client.IChunkCallbackIndexedInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.ChunkCallbackIndexed`1, renbeza-client-xamarin", ChunkCallbackIndexed_1.class, __md_methods);
	}


	public ChunkCallbackIndexed_1 ()
	{
		super ();
		// Only an instance of exactly this class activates the managed peer here, with an empty
		// constructor signature and no arguments; a subclass instance skips this step.
		if (getClass () == ChunkCallbackIndexed_1.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.ChunkCallbackIndexed`1, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	public boolean invoke (java.lang.Object value, boolean flag, io.renbeza.client.ChunkedList.Chunk chunk, int index)
	{
		// The boolean comes back unchanged from the managed side.
		return n_invoke (value, flag, chunk, index);
	}

	private native boolean n_invoke (java.lang.Object value, boolean flag, io.renbeza.client.ChunkedList.Chunk chunk, int index);

	/**
	 * Created lazily on the first add, so an instance that never receives a reference holds no
	 * list.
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
		// Guards against clearing a list that was never created.
		if (refList != null)
			refList.clear ();
	}
}
