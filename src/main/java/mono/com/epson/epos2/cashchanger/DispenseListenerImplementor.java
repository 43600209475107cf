/*
 * Delivers cash changer dispense callbacks to managed code. The static block registers the class
 * with its managed type and method table. Each onCChangerDispense call then passes the changer and
 * one int straight to a native method bound to a managed handler.
 */
package mono.com.epson.epos2.cashchanger;

import com.epson.epos2.cashchanger.DispenseListener;

import mono.android.IGCUserPeer;

public class DispenseListenerImplementor
	implements
		IGCUserPeer,
		DispenseListener
{
	public static final String __md_methods = 
			"n_onCChangerDispense:(Lcom/epson/epos2/cashchanger/CashChanger;I)V:GetOnCChangerDispense_Lcom_epson_epos2_cashchanger_CashChanger_IHandler:Com.Epson.Epos2.Cashchanger.IDispenseListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.IDispenseListenerImplementor, POSMobile.Android.Bindings", DispenseListenerImplementor.class, __md_methods);
	}


	public DispenseListenerImplementor ()
	{
		// A subclass fails this check and does not activate a managed peer in this constructor.
		if (getClass () == DispenseListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.IDispenseListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCChangerDispense (com.epson.epos2.cashchanger.CashChanger p0, int p1)
	{
		n_onCChangerDispense (p0, p1);
	}

	private native void n_onCChangerDispense (com.epson.epos2.cashchanger.CashChanger p0, int p1);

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
		// Clearing empties the list but keeps it allocated; if nothing was ever added, the list is
		// still null and nothing happens.
		if (refList != null)
			refList.clear ();
	}
}
