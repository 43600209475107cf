/*
 * Starts as a plain Activity whose only override, onCreate, hands the saved state bundle to a
 * native handler on a managed peer. The peer is created in the constructor, and refList keeps
 * objects the managed side registers reachable until they are cleared.
 */
package elvoto;

public class OidcCallbackActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
	// Binds the native handlers listed above to the managed type.
	static {
		mono.android.Runtime.register ("POSMobile.Droid.OidcCallbackActivity, POSMobile.Android", OidcCallbackActivity.class, __md_methods);
	}


	public OidcCallbackActivity ()
	{
		super ();
		if (getClass () == OidcCallbackActivity.class) {
			mono.android.TypeManager.Activate ("POSMobile.Droid.OidcCallbackActivity, POSMobile.Android", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		// savedInstanceState is passed through as is; Android supplies null here on a first
		// launch.
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	// Keeps referenced objects alive for the managed side.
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
