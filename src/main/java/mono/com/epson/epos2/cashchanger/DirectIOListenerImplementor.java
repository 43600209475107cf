/*
 * Relays cash changer direct-IO events to managed code. Registration in the static block ties the
 * class to a managed type, and the constructor activates a managed peer. The callback hands its
 * four arguments, unchanged and in order, to a native method that the runtime binds to a managed
 * handler.
 */
package mono.com.epson.epos2.cashchanger;

import com.epson.epos2.cashchanger.DirectIOListener;

import mono.android.IGCUserPeer;

public class DirectIOListenerImplementor
	implements
		IGCUserPeer,
		DirectIOListener
{
	public static final String __md_methods = 
			"n_onCChangerDirectIO:(Lcom/epson/epos2/cashchanger/CashChanger;IILjava/lang/String;)V:GetOnCChangerDirectIO_Lcom_epson_epos2_cashchanger_CashChanger_IILjava_lang_String_Handler:Com.Epson.Epos2.Cashchanger.IDirectIOListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.IDirectIOListenerImplementor, POSMobile.Android.Bindings", DirectIOListenerImplementor.class, __md_methods);
	}


	public DirectIOListenerImplementor ()
	{
		// The managed peer is activated with an empty signature string and no constructor
		// arguments.
		if (getClass () == DirectIOListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.IDirectIOListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCChangerDirectIO (com.epson.epos2.cashchanger.CashChanger p0, int p1, int p2, java.lang.String p3)
	{
		n_onCChangerDirectIO (p0, p1, p2, p3);
	}

	private native void n_onCChangerDirectIO (com.epson.epos2.cashchanger.CashChanger p0, int p1, int p2, java.lang.String p3);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first added reference, so a peer that never gets one holds no
		// list.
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
