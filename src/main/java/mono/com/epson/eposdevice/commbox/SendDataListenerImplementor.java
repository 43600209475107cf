/*
 * Passes send-data results of the eposdevice commbox from Java to a managed .NET peer. The static
 * block registers the native method, and onCommBoxSendData forwards its String and three ints
 * unchanged.
 */
package mono.com.epson.eposdevice.commbox;

public class SendDataListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.epson.eposdevice.commbox.SendDataListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Signature (Ljava/lang/String;III)V means one String, three ints and a void return.
		__md_methods = 
			"n_onCommBoxSendData:(Ljava/lang/String;III)V:GetOnCommBoxSendData_Ljava_lang_String_IIIHandler:Com.Epson.Eposdevice.Commbox.ISendDataListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Eposdevice.Commbox.ISendDataListenerImplementor, POSMobile.Android.Bindings", SendDataListenerImplementor.class, __md_methods);
	}


	public SendDataListenerImplementor ()
	{
		if (getClass () == SendDataListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Eposdevice.Commbox.ISendDataListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCommBoxSendData (java.lang.String p0, int p1, int p2, int p3)
	{
		// No argument is checked or converted here, so a null String passes straight to managed
		// code.
		n_onCommBoxSendData (p0, p1, p2, p3);
	}

	private native void n_onCommBoxSendData (java.lang.String p0, int p1, int p2, int p3);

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
