/*
 * Lets Java code obtain output values from managed logic. outputFrom receives an Output, a boolean
 * flag, two boxed Integers and a String, and returns whatever object the managed side produces.
 * The class registers its method table when it loads, and its constructor activates the managed
 * peer.
 */
package alnotra;


/**
 * Peer implementing io.renbeza.client.OutputType. Its simple name clashes with that interface,
 * which is why the interface is fully qualified.
 */
public class OutputType
	implements
		mono.android.IGCUserPeer,
		io.renbeza.client.OutputType
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_outputFrom:(Lio/renbeza/client/Output;ZLjava/lang/Integer;Ljava/lang/Integer;Ljava/lang/String;)Ljava/lang/Object;:GetOutputFrom_Lio_renbeza_client_Output_ZLjava_lang_Integer_Ljava_lang_Integer_Ljava_lang_String_Handler:IO.Renbeza.Client.IOutputTypeInvoker, renbeza-client-xamarin\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.OutputType, renbeza-client-xamarin", OutputType.class, __md_methods);
	}


	public OutputType ()
	{
		super ();
		// Only exact OutputType instances activate the managed peer, with no constructor
		// arguments.
		if (getClass () == OutputType.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.OutputType, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	/**
	 * All five arguments are passed in order to n_outputFrom, and its returned Object is handed
	 * back unchanged.
	 */
	public java.lang.Object outputFrom (io.renbeza.client.Output output, boolean flag, java.lang.Integer firstValue, java.lang.Integer secondValue, java.lang.String text)
	{
		return n_outputFrom (output, flag, firstValue, secondValue, text);
	}

	private native java.lang.Object n_outputFrom (io.renbeza.client.Output output, boolean flag, java.lang.Integer firstValue, java.lang.Integer secondValue, java.lang.String text);

	/**
	 * Stays null until monodroidAddReference creates it.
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
		// Leaves the list in place but empty, so later adds reuse it.
		if (refList != null)
			refList.clear ();
	}
}
