/*
 * Forwards firmware-update progress notifications from Java to a managed .NET peer. Registration
 * in the static block binds n_OnUpdateFirmwareHttpsProgress to its managed handler, and the Java
 * override passes the float progress value straight through.
 */
package mono.com.epson.epos2.printer;

public class FirmwareHttpsUpdater_OnProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.epson.epos2.printer.FirmwareHttpsUpdater.OnProgressListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature (F)V means one float parameter and a void return; the invoker type
		// uses '/' for the nested interface, while the registered type name uses '+'.
		__md_methods = 
			"n_OnUpdateFirmwareHttpsProgress:(F)V:GetOnUpdateFirmwareHttpsProgress_FHandler:Com.Epson.Epos2.Printer.FirmwareHttpsUpdater/IOnProgressListenerInvoker, POSMobile.Android.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Epson.Epos2.Printer.FirmwareHttpsUpdater+IOnProgressListenerImplementor, POSMobile.Android.Bindings", FirmwareHttpsUpdater_OnProgressListenerImplementor.class, __md_methods);
	}


	public FirmwareHttpsUpdater_OnProgressListenerImplementor ()
	{
		if (getClass () == FirmwareHttpsUpdater_OnProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Epson.Epos2.Printer.FirmwareHttpsUpdater+IOnProgressListenerImplementor, POSMobile.Android.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void OnUpdateFirmwareHttpsProgress (float p0)
	{
		n_OnUpdateFirmwareHttpsProgress (p0);
	}

	private native void n_OnUpdateFirmwareHttpsProgress (float p0);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Each added object stays reachable until monodroidClearReferences empties the list.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
