/*
 * Relays the Epson cash changer's config-change event into managed code. Loading the class
 * registers it and its native method table with the Mono runtime, the constructor activates the
 * managed peer, and onCChangerConfigChange hands changer and code to the native method.
 */
package mono.com.epson.epos2.cashchanger;

public class ConfigChangeListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.epos2.cashchanger.ConfigChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry: native name, JNI signature taking a changer and an int and returning void,
		// handler getter, invoker type.
		__md_methods = 
			"n_onCChangerConfigChange:(Lcom/epson/epos2/cashchanger/CashChanger;I)V:GetOnCChangerConfigChange_Lcom_epson_epos2_cashchanger_CashChanger_IHandler:Com.Epson.Epos2.Cashchanger.IConfigChangeListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.IConfigChangeListenerImplementor, POSMobile.Android.Bindings", ConfigChangeListenerImplementor.class, __md_methods);
	}


	public ConfigChangeListenerImplementor ()
	{
		super ();
		// Guarded so that only this exact class, not a subclass, activates under this type name.
		if (getClass () == ConfigChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.IConfigChangeListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	public void onCChangerConfigChange (com.epson.epos2.cashchanger.CashChanger changer, int code)
	{
		n_onCChangerConfigChange (changer, code);
	}

	private native void n_onCChangerConfigChange (com.epson.epos2.cashchanger.CashChanger changer, int code);

	/**
	 * Built on first add and kept after clearing; while held, added objects remain reachable from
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
