/*
 * Forwards receive callbacks of the eposdevice commbox listener to a managed .NET peer. Unlike the
 * epos2 class of the same name, all four arguments are Strings; registration at class load binds
 * n_onCommBoxReceive, and the override passes the arguments through unchanged.
 */
package mono.com.epson.eposdevice.commbox;

public class ReceiveListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.commbox.ReceiveListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCommBoxReceive:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnCommBoxReceive_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Epson.Eposdevice.Commbox.IReceiveListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		// Registration runs once, when the class is initialised and before any instance is built,
		// so native calls resolve from the first callback onward.
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Commbox.IReceiveListenerImplementor, POSMobile.Android.Bindings", ReceiveListenerImplementor.class, __md_methods);
	}


	public ReceiveListenerImplementor ()
	{
		if (getClass () == ReceiveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Commbox.IReceiveListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCommBoxReceive (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3)
	{
		n_onCommBoxReceive (p0, p1, p2, p3);
	}

	private native void n_onCommBoxReceive (java.lang.String p0, java.lang.String p1, java.lang.String p2, java.lang.String p3);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing releases the held objects without discarding the list itself.
		if (refList != null)
			refList.clear ();
	}
}
