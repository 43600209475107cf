/*
 * Carries string input from a device keyboard listener into managed code. The static block
 * registers n_onKbdString with the Mono runtime before any instance exists, and the constructor
 * creates the managed counterpart. onKbdString passes its three strings and an int directly to
 * that native method.
 */
package mono.com.epson.eposdevice.keyboard;

public class StringListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.keyboard.StringListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onKbdString:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V:GetOnKbdString_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_IHandler:Com.Epson.Eposdevice.Keyboard.IStringListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Keyboard.IStringListenerImplementor, POSMobile.Android.Bindings", StringListenerImplementor.class, __md_methods);
	}
	
	public StringListenerImplementor ()
	{
		super ();
		// The exact-class test keeps a subclass from activating this managed type in place of its
		// own.
		if (getClass () == StringListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Keyboard.IStringListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	
	public void onKbdString (java.lang.String p0, java.lang.String p1, java.lang.String p2, int p3)
	{
		n_onKbdString (p0, p1, p2, p3);
	}
	
	private native void n_onKbdString (java.lang.String p0, java.lang.String p1, java.lang.String p2, int p3);
	
	private java.util.ArrayList refList;
	/**
	 * A null list means no reference has been added yet; the first call creates it.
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
