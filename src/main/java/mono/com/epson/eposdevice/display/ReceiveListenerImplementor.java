/*
 * Bridges a device display receive callback into managed code. The static block registers this
 * class and its one native method with the Mono runtime. The constructor activates the managed
 * peer, and each onDspReceive call is handed unchanged to n_onDspReceive.
 */
package mono.com.epson.eposdevice.display;

public class ReceiveListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.display.ReceiveListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDspReceive:(Ljava/lang/String;Ljava/lang/String;II)V:GetOnDspReceive_Ljava_lang_String_Ljava_lang_String_IIHandler:Com.Epson.Eposdevice.Display.IReceiveListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Display.IReceiveListenerImplementor, POSMobile.Android.Bindings", ReceiveListenerImplementor.class, __md_methods);
	}
	
	public ReceiveListenerImplementor ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass is left to activate its own
		// managed type.
		if (getClass () == ReceiveListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Display.IReceiveListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	
	public void onDspReceive (java.lang.String p0, java.lang.String p1, int p2, int p3)
	{
		n_onDspReceive (p0, p1, p2, p3);
	}
	
	private native void n_onDspReceive (java.lang.String p0, java.lang.String p1, int p2, int p3);
	
	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use; entries are kept until monodroidClearReferences empties it.
	 */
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
