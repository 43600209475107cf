/*
 * Relays the Epson cash changer's deposit event into managed code. The static block registers the
 * class and its native method table with the Mono runtime, construction activates the managed
 * peer, and onCChangerDeposit forwards changer, code, status, amount and counts to the native
 * method.
 */
package mono.com.epson.epos2.cashchanger;

public class DepositListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.epos2.cashchanger.DepositListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry: native name, JNI signature (changer, three ints, Map, returning void),
		// handler getter and invoker type.
		__md_methods = 
			"n_onCChangerDeposit:(Lcom/epson/epos2/cashchanger/CashChanger;IIILjava/util/Map;)V:GetOnCChangerDeposit_Lcom_epson_epos2_cashchanger_CashChanger_IIILjava_util_Map_Handler:Com.Epson.Epos2.Cashchanger.IDepositListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.IDepositListenerImplementor, POSMobile.Android.Bindings", DepositListenerImplementor.class, __md_methods);
	}


	public DepositListenerImplementor ()
	{
		super ();
		// Runs only when the instance is exactly this class; subclass instances skip activation
		// here.
		if (getClass () == DepositListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.IDepositListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	public void onCChangerDeposit (com.epson.epos2.cashchanger.CashChanger changer, int code, int status, int amount, java.util.Map counts)
	{
		// Arguments keep their order, so code, status and amount must line up with the three ints
		// in the registered signature.
		n_onCChangerDeposit (changer, code, status, amount, counts);
	}

	private native void n_onCChangerDeposit (com.epson.epos2.cashchanger.CashChanger changer, int code, int status, int amount, java.util.Map counts);

	/**
	 * Null until first add; clearing keeps the emptied list, and held objects stay reachable from
	 * Java.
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
