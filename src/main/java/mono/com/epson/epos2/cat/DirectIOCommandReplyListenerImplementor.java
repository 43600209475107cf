/*
 * Routes Cat direct-IO command replies into managed code. Once the static block has registered the
 * class, each onCatDirectIOCommandReply call passes all eight arguments to a native method bound
 * to a managed handler, in the same order. These are the Cat, three ints, a String, two more ints
 * and a DirectIOResult.
 */
package mono.com.epson.epos2.cat;

import com.epson.epos2.cat.DirectIOCommandReplyListener;

import mono.android.IGCUserPeer;

public class DirectIOCommandReplyListenerImplementor
	implements
		IGCUserPeer,
		DirectIOCommandReplyListener
{
	/**
	 * The JNI signature in this entry lists the same eight parameter types as the native method
	 * and has to stay in step with it.
	 */
	public static final String __md_methods = 
			"n_onCatDirectIOCommandReply:(Lcom/epson/epos2/cat/Cat;IIILjava/lang/String;IILcom/epson/epos2/cat/DirectIOResult;)V:GetOnCatDirectIOCommandReply_Lcom_epson_epos2_cat_Cat_IIILjava_lang_String_IILcom_epson_epos2_cat_DirectIOResult_Handler:Com.Epson.Epos2.Cat.IDirectIOCommandReplyListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
	static {
		mono.android.Runtime.register ("Com.Epson.Epos2.Cat.IDirectIOCommandReplyListenerImplementor, POSMobile.Android.Bindings", DirectIOCommandReplyListenerImplementor.class, __md_methods);
	}


	public DirectIOCommandReplyListenerImplementor ()
	{
		// For a subclass of this class the comparison is false, so no managed peer is activated
		// from here.
		if (getClass () == DirectIOCommandReplyListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Cat.IDirectIOCommandReplyListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCatDirectIOCommandReply (com.epson.epos2.cat.Cat p0, int p1, int p2, int p3, java.lang.String p4, int p5, int p6, com.epson.epos2.cat.DirectIOResult p7)
	{
		n_onCatDirectIOCommandReply (p0, p1, p2, p3, p4, p5, p6, p7);
	}

	private native void n_onCatDirectIOCommandReply (com.epson.epos2.cat.Cat p0, int p1, int p2, int p3, java.lang.String p4, int p5, int p6, com.epson.epos2.cat.DirectIOResult p7);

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
