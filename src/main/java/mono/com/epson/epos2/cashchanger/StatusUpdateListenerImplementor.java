/*
 * Hands cash changer status-update callbacks to managed code. The static registration binds the
 * class and its single native method to a managed type. onCChangerStatusUpdate then forwards the
 * changer and its int argument to that native method.
 */
package mono.com.epson.epos2.cashchanger;

import com.epson.epos2.cashchanger.StatusUpdateListener;

import mono.android.IGCUserPeer;

public class StatusUpdateListenerImplementor
	implements
		IGCUserPeer,
		StatusUpdateListener
{
	/**
	 * The table lists one native method, and its signature has to match the declaration of
	 * n_onCChangerStatusUpdate below for the runtime to bind it.
	 */
	public static final String __md_methods = 
			"n_onCChangerStatusUpdate:(Lcom/epson/epos2/cashchanger/CashChanger;I)V:GetOnCChangerStatusUpdate_Lcom_epson_epos2_cashchanger_CashChanger_IHandler:Com.Epson.Epos2.Cashchanger.IStatusUpdateListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Epson.Epos2.Cashchanger.IStatusUpdateListenerImplementor, POSMobile.Android.Bindings", StatusUpdateListenerImplementor.class, __md_methods);
	}


	public StatusUpdateListenerImplementor ()
	{
		if (getClass () == StatusUpdateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cashchanger.IStatusUpdateListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCChangerStatusUpdate (com.epson.epos2.cashchanger.CashChanger p0, int p1)
	{
		n_onCChangerStatusUpdate (p0, p1);
	}

	private native void n_onCChangerStatusUpdate (com.epson.epos2.cashchanger.CashChanger p0, int p1);

	/**
	 * Holds the references the runtime adds to this peer, which keeps those objects reachable from
	 * the Java side while the peer is.
	 */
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
