/*
 * Forwards key press events from a device keyboard listener into managed code through the Mono
 * runtime. Loading the class registers the native method n_onKbdKeyPress under a managed
 * implementor type, and construction activates the matching managed object. onKbdKeyPress then
 * passes its two strings, int and string straight to that method.
 */
package mono.com.epson.eposdevice.keyboard;

public class KeyPressListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.keyboard.KeyPressListener
{
	public static final String __md_methods;
	static {
		// The JNI signature in this entry has to match the parameters of n_onKbdKeyPress: two
		// strings, an int and a string.
		__md_methods = 
			"n_onKbdKeyPress:(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V:GetOnKbdKeyPress_Ljava_lang_String_Ljava_lang_String_ILjava_lang_String_Handler:Com.Epson.Eposdevice.Keyboard.IKeyPressListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Keyboard.IKeyPressListenerImplementor, POSMobile.Android.Bindings", KeyPressListenerImplementor.class, __md_methods);
	}
	
	public KeyPressListenerImplementor ()
	{
		super ();
		if (getClass () == KeyPressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Keyboard.IKeyPressListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	
	public void onKbdKeyPress (java.lang.String p0, java.lang.String p1, int p2, java.lang.String p3)
	{
		n_onKbdKeyPress (p0, p1, p2, p3);
	}
	
	private native void n_onKbdKeyPress (java.lang.String p0, java.lang.String p1, int p2, java.lang.String p3);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	/**
	 * Empties the list without discarding it, so later adds reuse the same instance.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
