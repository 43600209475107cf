/*
 * Forwards cash changer direct-IO command replies from Java into managed code through the Mono
 * Android runtime. The static block registers the class and its method table, and the callback
 * passes its five arguments unchanged to a native method bound to a managed handler.
 */
package mono.com.epson.epos2.cashchanger;

import com.epson.epos2.cashchanger.DirectIOCommandReplyListener;

import mono.android.IGCUserPeer;

public class DirectIOCommandReplyListenerImplementor
	implements
		IGCUserPeer,
		DirectIOCommandReplyListener
{
	/**
	 * Each newline-ended entry maps a native method and its JNI signature to a managed handler
	 * getter and an invoker type.
	 */
	public static final String __md_methods = 
			"n_onCChangerDirectIOCommandReply:(Lcom/epson/epos2/cashchanger/CashChanger;IIILjava/lang/String;)V:GetOnCChangerDirectIOCommandReply_Lcom_epson_epos2_cashchanger_CashChanger_IIILjava_lang_String_Handler:Com.Epson.Epos2.Cashchanger.IDirectIOCommandReplyListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.IDirectIOCommandReplyListenerImplementor, POSMobile.Android.Bindings", DirectIOCommandReplyListenerImplementor.class, __md_methods);
	}


	public DirectIOCommandReplyListenerImplementor ()
	{
		// Only an instance of this exact class activates its managed peer here; for a subclass the
		// check fails.
		if (getClass () == DirectIOCommandReplyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.IDirectIOCommandReplyListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCChangerDirectIOCommandReply (com.epson.epos2.cashchanger.CashChanger p0, int p1, int p2, int p3, java.lang.String p4)
	{
		n_onCChangerDirectIOCommandReply (p0, p1, p2, p3, p4);
	}

	private native void n_onCChangerDirectIOCommandReply (com.epson.epos2.cashchanger.CashChanger p0, int p1, int p2, int p3, java.lang.String p4);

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
