/*
 * Exposes a managed object as a java.util.concurrent.Callable, so Java code that takes a Callable
 * can run managed logic through call(). Registration at class load binds n_call and n_toString,
 * and the constructor activates the managed peer. refList holds objects for the managed side until
 * they are cleared.
 */
package alnotra;


public class ClientOrNewCallback
	implements
		mono.android.IGCUserPeer,
		java.util.concurrent.Callable
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_toString:()Ljava/lang/String;:GetToStringHandler\n" +
			"n_call:()Ljava/lang/Object;:GetCallHandler:Java.Util.Concurrent.ICallableInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("IO.Renbeza.Client.ClientOrNewCallback, renbeza-client-xamarin", ClientOrNewCallback.class, __md_methods);
	}


	public ClientOrNewCallback ()
	{
		super ();
		if (getClass () == ClientOrNewCallback.class)
			mono.android.TypeManager.Activate ("IO.Renbeza.Client.ClientOrNewCallback, renbeza-client-xamarin", "", this, new java.lang.Object[] {  });
	}


	public java.lang.String toString ()
	{
		return n_toString ();
	}

	private native java.lang.String n_toString ();


	/**
	 * Whatever object the managed side returns is passed straight back to the Callable's caller.
	 */
	public java.lang.Object call ()
	{
		return n_call ();
	}

	private native java.lang.Object n_call ();

	/**
	 * Created on first add; clearing before any add does nothing.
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
