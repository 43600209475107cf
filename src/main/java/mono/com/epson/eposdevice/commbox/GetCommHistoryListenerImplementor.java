/*
 * Relays communication-history results from Java to a managed .NET peer. After class-load
 * registration, onGetCommHistory forwards its String, int, ArrayList and int to the native method,
 * and the Mono runtime routes that call to the managed handler.
 */
package mono.com.epson.eposdevice.commbox;

public class GetCommHistoryListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.commbox.GetCommHistoryListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The ArrayList parameter appears as Ljava/util/ArrayList; in the signature, so it crosses
		// the bridge as a raw, untyped list.
		__md_methods = 
			"n_onGetCommHistory:(Ljava/lang/String;ILjava/util/ArrayList;I)V:GetOnGetCommHistory_Ljava_lang_String_ILjava_util_ArrayList_IHandler:Com.Epson.Eposdevice.Commbox.IGetCommHistoryListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Commbox.IGetCommHistoryListenerImplementor, POSMobile.Android.Bindings", GetCommHistoryListenerImplementor.class, __md_methods);
	}


	public GetCommHistoryListenerImplementor ()
	{
		// Constructing this class from Java starts the managed peer with no constructor arguments,
		// as the empty signature string and the empty array show.
		if (getClass () == GetCommHistoryListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Commbox.IGetCommHistoryListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onGetCommHistory (java.lang.String p0, int p1, java.util.ArrayList p2, int p3)
	{
		n_onGetCommHistory (p0, p1, p2, p3);
	}

	private native void n_onGetCommHistory (java.lang.String p0, int p1, java.util.ArrayList p2, int p3);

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
