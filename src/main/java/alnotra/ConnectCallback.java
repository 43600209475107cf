/*
 * Registers a managed ConnectCallback type on top of Callback_1. Its method table lists only
 * toString, so every other behaviour comes from Callback_1. Construction activates the managed
 * peer only for exact instances.
 */
package alnotra;


public class ConnectCallback
	extends alnotra.Callback_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.ConnectCallback, renbeza-client-xamarin", ConnectCallback.class, __md_methods);
	}


	public ConnectCallback ()
	{
		super ();
		// super() runs Callback_1's constructor first, then this check activates the
		// ConnectCallback managed type for exact instances.
		if (getClass () == ConnectCallback.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.ConnectCallback, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();

	/**
	 * Holds references in this class separately from any list Callback_1 keeps.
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
