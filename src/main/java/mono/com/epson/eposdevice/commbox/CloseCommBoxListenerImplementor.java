/*
 * Hands close-commbox callbacks from Java to a managed .NET peer. The static registration binds
 * the native method, and onCloseCommBox forwards its String and two int arguments unchanged.
 */
package mono.com.epson.eposdevice.commbox;

public class CloseCommBoxListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.commbox.CloseCommBoxListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Signature (Ljava/lang/String;II)V means one String, two ints and a void return, which
		// must match the native declaration below exactly.
		__md_methods = 
			"n_onCloseCommBox:(Ljava/lang/String;II)V:GetOnCloseCommBox_Ljava_lang_String_IIHandler:Com.Epson.Eposdevice.Commbox.ICloseCommBoxListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Commbox.ICloseCommBoxListenerImplementor, POSMobile.Android.Bindings", CloseCommBoxListenerImplementor.class, __md_methods);
	}


	public CloseCommBoxListenerImplementor ()
	{
		if (getClass () == CloseCommBoxListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Commbox.ICloseCommBoxListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCloseCommBox (java.lang.String p0, int p1, int p2)
	{
		n_onCloseCommBox (p0, p1, p2);
	}

	private native void n_onCloseCommBox (java.lang.String p0, int p1, int p2);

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
		// clear keeps the list allocated for reuse; if no reference was ever added, the null check
		// skips it.
		if (refList != null)
			refList.clear ();
	}
}
