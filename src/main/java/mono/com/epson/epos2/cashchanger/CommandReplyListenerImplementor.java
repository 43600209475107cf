/*
 * Relays the Epson cash changer's command-reply event into managed code. Class loading registers
 * it and its native method table with the Mono runtime, construction activates the managed peer,
 * and onCChangerCommandReply forwards changer, code and reply bytes to the native method.
 */
package mono.com.epson.epos2.cashchanger;

public class CommandReplyListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.epos2.cashchanger.CommandReplyListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry: native name, JNI signature (changer, int, byte array, returning void),
		// handler getter and invoker type.
		__md_methods = 
			"n_onCChangerCommandReply:(Lcom/epson/epos2/cashchanger/CashChanger;I[B)V:GetOnCChangerCommandReply_Lcom_epson_epos2_cashchanger_CashChanger_IarrayBHandler:Com.Epson.Epos2.Cashchanger.ICommandReplyListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.ICommandReplyListenerImplementor, POSMobile.Android.Bindings", CommandReplyListenerImplementor.class, __md_methods);
	}


	public CommandReplyListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class activates here; a subclass instance skips it.
		if (getClass () == CommandReplyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.ICommandReplyListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	public void onCChangerCommandReply (com.epson.epos2.cashchanger.CashChanger changer, int code, byte[] data)
	{
		n_onCChangerCommandReply (changer, code, data);
	}

	/**
	 * The reply byte array reaches this method as passed to onCChangerCommandReply, with no copy
	 * made here.
	 */
	private native void n_onCChangerCommandReply (com.epson.epos2.cashchanger.CashChanger changer, int code, byte[] data);

	/**
	 * Null until the first add; clearing empties it without dropping the list, and entries stay
	 * reachable while held.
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
