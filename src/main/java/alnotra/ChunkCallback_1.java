/*
 * Lets Java code call a managed chunk callback through invoke(value, flag, chunk), returning a
 * boolean. Loading the class registers the managed type name and method table with the Mono
 * runtime, and construction activates the managed peer. Forwarded calls go to native methods bound
 * by that registration, and refList keeps added objects reachable until cleared.
 */
package alnotra;


public class ChunkCallback_1
	extends io.renbeza.client.CallbackDelegate
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.ChunkCallback
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_invoke:(Ljava/lang/Object;ZLio/renbeza/client/ChunkedList$Chunk;)Z:GetInvoke_Ljava_lang_Object_ZLio_renbeza_client_ChunkedList_Chunk_Handler:IO.Renbeza.Client.IChunkCallbackInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.ChunkCallback`1, renbeza-client-xamarin", ChunkCallback_1.class, __md_methods);
	}


	public ChunkCallback_1 ()
	{
		super ();
		// Subclass instances skip activation here; only an exact ChunkCallback_1 activates with no
		// arguments.
		if (getClass () == ChunkCallback_1.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.ChunkCallback`1, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	public boolean invoke (java.lang.Object value, boolean flag, io.renbeza.client.ChunkedList.Chunk chunk)
	{
		return n_invoke (value, flag, chunk);
	}

	private native boolean n_invoke (java.lang.Object value, boolean flag, io.renbeza.client.ChunkedList.Chunk chunk);

	/**
	 * Stays null until monodroidAddReference first runs.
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
