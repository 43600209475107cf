/*
 * Carries cash changer status-change callbacks, which include an int and a Map, over to managed
 * code. The class registers itself with the runtime in its static block. The callback forwards the
 * changer, the int and the Map as they are to a native method tied to a managed handler.
 */
package mono.com.epson.epos2.cashchanger;

import com.epson.epos2.cashchanger.StatusChangeListener;

import mono.android.IGCUserPeer;

public class StatusChangeListenerImplementor
	implements
		IGCUserPeer,
		StatusChangeListener
{
	public static final String __md_methods = 
			"n_onCChangerStatusChange:(Lcom/epson/epos2/cashchanger/CashChanger;ILjava/util/Map;)V:GetOnCChangerStatusChange_Lcom_epson_epos2_cashchanger_CashChanger_ILjava_util_Map_Handler:Com.Epson.Epos2.Cashchanger.IStatusChangeListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.IStatusChangeListenerImplementor, POSMobile.Android.Bindings", StatusChangeListenerImplementor.class, __md_methods);
	}


	public StatusChangeListenerImplementor ()
	{
		// Activation passes an empty signature and an empty argument array, so the managed side
		// receives no constructor arguments.
		if (getClass () == StatusChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.IStatusChangeListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCChangerStatusChange (com.epson.epos2.cashchanger.CashChanger p0, int p1, java.util.Map p2)
	{
		n_onCChangerStatusChange (p0, p1, p2);
	}

	private native void n_onCChangerStatusChange (com.epson.epos2.cashchanger.CashChanger p0, int p1, java.util.Map p2);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Every call appends, so an object added twice is held twice until the list is cleared.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
