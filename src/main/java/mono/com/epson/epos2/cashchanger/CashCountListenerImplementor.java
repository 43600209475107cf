/*
 * Relays the Epson cash changer's cash-count event into managed code. Loading the class registers
 * it and its native method table with the Mono runtime, construction activates the managed peer,
 * and each onCChangerCashCount call passes its arguments unchanged to the native method.
 */
package mono.com.epson.epos2.cashchanger;

public class CashCountListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.epos2.cashchanger.CashCountListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entry format: native method name, JNI signature (changer, int, Map, returning void),
		// handler getter and invoker type, ended by a newline.
		__md_methods = 
			"n_onCChangerCashCount:(Lcom/epson/epos2/cashchanger/CashChanger;ILjava/util/Map;)V:GetOnCChangerCashCount_Lcom_epson_epos2_cashchanger_CashChanger_ILjava_util_Map_Handler:Com.Epson.Epos2.Cashchanger.ICashCountListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.ICashCountListenerImplementor, POSMobile.Android.Bindings", CashCountListenerImplementor.class, __md_methods);
	}


	public CashCountListenerImplementor ()
	{
		super ();
		// Runs only for this exact class, so a subclass instance skips activation under this type
		// name.
		if (getClass () == CashCountListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.ICashCountListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	public void onCChangerCashCount (com.epson.epos2.cashchanger.CashChanger changer, int code, java.util.Map counts)
	{
		n_onCChangerCashCount (changer, code, counts);
	}

	private native void n_onCChangerCashCount (com.epson.epos2.cashchanger.CashChanger changer, int code, java.util.Map counts);

	/**
	 * Created on first add and only emptied by clearing; held entries stay reachable from the Java
	 * side.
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
