/*
 * Passes Cat status-update callbacks to managed code. The class registers itself with the Mono
 * Android runtime when it is loaded. onCatStatusUpdate forwards the Cat and one int to a native
 * method that the runtime binds to a managed handler.
 */
package mono.com.epson.epos2.cat;

import com.epson.epos2.cat.StatusUpdateListener;

import mono.android.IGCUserPeer;

public class StatusUpdateListenerImplementor
	implements
		IGCUserPeer,
		StatusUpdateListener
{
	public static final String __md_methods = 
			"n_onCatStatusUpdate:(Lcom/epson/epos2/cat/Cat;I)V:GetOnCatStatusUpdate_Lcom_epson_epos2_cat_Cat_IHandler:Com.Epson.Epos2.Cat.IStatusUpdateListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
	static {
		// Registration happens once per class load, before any constructor can call
		// TypeManager.Activate.
		mono.android.Runtime.register ("Com.Epson.Epos2.Cat.IStatusUpdateListenerImplementor, POSMobile.Android.Bindings", StatusUpdateListenerImplementor.class, __md_methods);
	}


	public StatusUpdateListenerImplementor ()
	{
		if (getClass () == StatusUpdateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cat.IStatusUpdateListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCatStatusUpdate (com.epson.epos2.cat.Cat p0, int p1)
	{
		n_onCatStatusUpdate (p0, p1);
	}

	private native void n_onCatStatusUpdate (com.epson.epos2.cat.Cat p0, int p1);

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
		// Clearing when nothing was ever added does nothing, since the list is still null.
		if (refList != null)
			refList.clear ();
	}
}
