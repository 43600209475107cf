/*
 * Delivers open-commbox results from Java to a managed .NET peer. The static block registers
 * n_onOpenCommBox with the Mono runtime, the constructor activates the managed side, and
 * onOpenCommBox forwards the String, the CommBox and two ints unchanged.
 */
package mono.com.epson.eposdevice.commbox;

public class OpenCommBoxListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.commbox.OpenCommBoxListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The CommBox here is the com.epson.eposdevice.commbox type, not the
		// com.epson.epos2.commbox one taken by the epos2 receive listener.
		__md_methods = 
			"n_onOpenCommBox:(Ljava/lang/String;Lcom/epson/eposdevice/commbox/CommBox;II)V:GetOnOpenCommBox_Ljava_lang_String_Lcom_epson_eposdevice_commbox_CommBox_IIHandler:Com.Epson.Eposdevice.Commbox.IOpenCommBoxListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Commbox.IOpenCommBoxListenerImplementor, POSMobile.Android.Bindings", OpenCommBoxListenerImplementor.class, __md_methods);
	}


	public OpenCommBoxListenerImplementor ()
	{
		if (getClass () == OpenCommBoxListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Commbox.IOpenCommBoxListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onOpenCommBox (java.lang.String p0, com.epson.eposdevice.commbox.CommBox p1, int p2, int p3)
	{
		n_onOpenCommBox (p0, p1, p2, p3);
	}

	private native void n_onOpenCommBox (java.lang.String p0, com.epson.eposdevice.commbox.CommBox p1, int p2, int p3);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Each call appends, so the same object added twice is held twice until the list is
		// cleared.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
