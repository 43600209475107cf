/*
 * Relays Cat direct-IO events into managed code. The static block registers the class, and the
 * constructor activates a managed peer for exact instances. The callback forwards the Cat, two
 * ints and a String unchanged to a native method.
 */
package mono.com.epson.epos2.cat;

import com.epson.epos2.cat.DirectIOListener;

import mono.android.IGCUserPeer;

public class DirectIOListenerImplementor
	implements
		IGCUserPeer,
		DirectIOListener
{
	public static final String __md_methods = 
			"n_onCatDirectIO:(Lcom/epson/epos2/cat/Cat;IILjava/lang/String;)V:GetOnCatDirectIO_Lcom_epson_epos2_cat_Cat_IILjava_lang_String_Handler:Com.Epson.Epos2.Cat.IDirectIOListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Epson.Epos2.Cat.IDirectIOListenerImplementor, POSMobile.Android.Bindings", DirectIOListenerImplementor.class, __md_methods);
	}


	public DirectIOListenerImplementor ()
	{
		if (getClass () == DirectIOListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cat.IDirectIOListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCatDirectIO (com.epson.epos2.cat.Cat p0, int p1, int p2, java.lang.String p3)
	{
		// No checks are made here, so null arguments reach the native method as they are.
		n_onCatDirectIO (p0, p1, p2, p3);
	}

	private native void n_onCatDirectIO (com.epson.epos2.cat.Cat p0, int p1, int p2, java.lang.String p3);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated on first use and only grows until monodroidClearReferences empties
		// it.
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
