/*
 * Relays the Epson cash changer's collect event into managed code. The static block registers the
 * class and its native method table with the Mono runtime, the constructor activates the managed
 * peer, and onCChangerCollect forwards changer and code to the native method.
 */
package mono.com.epson.epos2.cashchanger;

public class CollectListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.epson.epos2.cashchanger.CollectListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry: native name, JNI signature taking a changer and an int and returning void,
		// handler getter, invoker type.
		__md_methods = 
			"n_onCChangerCollect:(Lcom/epson/epos2/cashchanger/CashChanger;I)V:GetOnCChangerCollect_Lcom_epson_epos2_cashchanger_CashChanger_IHandler:Com.Epson.Epos2.Cashchanger.ICollectListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.ICollectListenerImplementor, POSMobile.Android.Bindings", CollectListenerImplementor.class, __md_methods);
	}


	public CollectListenerImplementor ()
	{
		super ();
		// Skipped for subclasses, which do not activate under this type name.
		if (getClass () == CollectListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.ICollectListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	public void onCChangerCollect (com.epson.epos2.cashchanger.CashChanger changer, int code)
	{
		n_onCChangerCollect (changer, code);
	}

	private native void n_onCChangerCollect (com.epson.epos2.cashchanger.CashChanger changer, int code);

	/**
	 * Lazily created list that holds references so they stay reachable; clearing empties it but
	 * keeps the list.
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
