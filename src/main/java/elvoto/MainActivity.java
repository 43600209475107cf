/*
 * Relays the activity's create, resume, pause and destroy callbacks, back presses and permission
 * results to native handlers on a managed peer, and each override passes its arguments unchanged.
 * None of the overrides calls the superclass method on the Java side. Two constructors let the
 * activity be created with or without a content layout id, and each activates the matching managed
 * constructor.
 */
package elvoto;

public class MainActivity
	extends crc643f46942d9dd1fff9.FormsAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	/**
	 * There are six entries, one per override below. For example, "(I[Ljava/lang/String;[I)V"
	 * describes an int, a String array and an int array, returning void.
	 */
	public static final String __md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
	// Binds the native handlers listed above to the managed type.
	static {
		mono.android.Runtime.register ("POSMobile.Droid.MainActivity, POSMobile.Android", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		if (getClass () == MainActivity.class) {
			mono.android.TypeManager.Activate ("POSMobile.Droid.MainActivity, POSMobile.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public MainActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == MainActivity.class) {
			// "System.Int32, mscorlib" names the managed parameter type, so activation picks the
			// managed constructor that takes one int and passes contentLayoutId to it.
			mono.android.TypeManager.Activate ("POSMobile.Droid.MainActivity, POSMobile.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	@Override
	public void onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		// The permissions and grantResults arrays are passed on as they are, with no length or
		// null check on the Java side.
		n_onRequestPermissionsResult (requestCode, permissions, grantResults);
	}

	private native void n_onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults);


	@Override
	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();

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
