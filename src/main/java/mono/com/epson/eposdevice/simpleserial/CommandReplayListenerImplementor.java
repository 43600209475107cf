/*
 * Relays command replies from a simple serial device listener into managed code. The static
 * initializer registers n_onSimpleSerialCommandReplay with the Mono runtime, and the constructor
 * activates the managed object for this exact class. onSimpleSerialCommandReplay forwards two
 * strings and a byte array to it as is.
 */
package mono.com.epson.eposdevice.simpleserial;

public class CommandReplayListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.simpleserial.CommandReplayListener
{
	public static final String __md_methods;
	static {
		// The [B in the signature is the JNI form of byte[], matching the third parameter of the
		// native method.
		__md_methods = 
			"n_onSimpleSerialCommandReplay:(Ljava/lang/String;Ljava/lang/String;[B)V:GetOnSimpleSerialCommandReplay_Ljava_lang_String_Ljava_lang_String_arrayBHandler:Com.Epson.Eposdevice.Simpleserial.ICommandReplayListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Simpleserial.ICommandReplayListenerImplementor, POSMobile.Android.Bindings", CommandReplayListenerImplementor.class, __md_methods);
	}
	
	public CommandReplayListenerImplementor ()
	{
		super ();
		if (getClass () == CommandReplayListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Simpleserial.ICommandReplayListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}
	
	public void onSimpleSerialCommandReplay (java.lang.String p0, java.lang.String p1, byte[] p2)
	{
		n_onSimpleSerialCommandReplay (p0, p1, p2);
	}
	
	private native void n_onSimpleSerialCommandReplay (java.lang.String p0, java.lang.String p1, byte[] p2);
	
	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use, then appends; nothing here removes duplicates, so the same
	 * object may be held twice.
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
