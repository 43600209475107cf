/*
 * Passes commbox receive callbacks from Java to a managed .NET peer through the Xamarin.Android
 * JNI bridge. Class loading registers the native method with the Mono runtime, the constructor
 * activates the managed peer, and onCommBoxReceive hands its four arguments unchanged to
 * n_onCommBoxReceive.
 */
package mono.com.epson.epos2.commbox;

public class ReceiveListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.epson.epos2.commbox.ReceiveListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry gives the native method name, its JNI signature, the connector and the
		// invoker type; this signature takes a CommBox and three Strings and returns void.
		__md_methods = 
			"n_onCommBoxReceive:(Lcom/epson/epos2/commbox/CommBox;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnCommBoxReceive_Lcom_epson_epos2_commbox_CommBox_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Epson.Epos2.Commbox.IReceiveListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Epos2.Commbox.IReceiveListenerImplementor, POSMobile.Android.Bindings", ReceiveListenerImplementor.class, __md_methods);
	}


	public ReceiveListenerImplementor ()
	{
		// Subclasses skip this step, so their own managed type is activated instead of this one.
		if (getClass () == ReceiveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Commbox.IReceiveListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCommBoxReceive (com.epson.epos2.commbox.CommBox p0, java.lang.String p1, java.lang.String p2, java.lang.String p3)
	{
		n_onCommBoxReceive (p0, p1, p2, p3);
	}

	private native void n_onCommBoxReceive (com.epson.epos2.commbox.CommBox p0, java.lang.String p1, java.lang.String p2, java.lang.String p3);

	/**
	 * Created lazily on the first added reference; any object in it stays reachable for as long as
	 * this peer is.
	 */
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
		if (refList != null)
			refList.clear ();
	}
}
