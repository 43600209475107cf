/*
 * Passes scanner data callbacks into managed code through the Mono runtime. Registration in the
 * static block binds n_onScanData, construction activates the managed peer, and onScanData hands
 * its three strings to the native method unchanged.
 */
package mono.com.epson.eposdevice.scanner;

public class DataListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.scanner.DataListener
{
	public static final String __md_methods;
	static {
		// Each entry gives the method name, JNI signature, handler getter and invoker type,
		// separated by colons; the signature here takes three strings and returns void.
		__md_methods = 
			"n_onScanData:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnScanData_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Epson.Eposdevice.Scanner.IDataListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Scanner.IDataListenerImplementor, POSMobile.Android.Bindings", DataListenerImplementor.class, __md_methods);
	}
	
	public DataListenerImplementor ()
	{
		super ();
		if (getClass () == DataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Scanner.IDataListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	
	public void onScanData (java.lang.String p0, java.lang.String p1, java.lang.String p2)
	{
		n_onScanData (p0, p1, p2);
	}
	
	private native void n_onScanData (java.lang.String p0, java.lang.String p1, java.lang.String p2);
	
	/**
	 * References kept here stay reachable from the Java heap until monodroidClearReferences is
	 * called.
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
