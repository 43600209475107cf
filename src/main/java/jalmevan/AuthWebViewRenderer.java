/*
 * Binds a Java WebView renderer subclass to its managed .NET counterpart, so Android can create it
 * from code or from a layout. The static block registers the type with the Mono runtime before any
 * constructor runs. Each constructor activates the managed peer once the superclass is built. The
 * reference list keeps Java objects handed to the peer reachable.
 */
package jalmevan;

public class AuthWebViewRenderer
	extends crc643f46942d9dd1fff9.WebViewRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Empty, so no Java method of this class is routed to managed code; only construction and
		// reference tracking pass through.
		__md_methods = 
			"";
		mono.android.Runtime.register ("POSMobile.Droid.Renderers.AuthWebViewRenderer, POSMobile.Android", AuthWebViewRenderer.class, __md_methods);
	}


	public AuthWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// The exact-class test leaves a subclass to activate its own peer instead of a second one
		// here; the colon-separated string lists the managed constructor's parameter types in
		// argument order.
		if (getClass () == AuthWebViewRenderer.class)
			mono.android.TypeManager.Activate ("POSMobile.Droid.Renderers.AuthWebViewRenderer, POSMobile.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}


	public AuthWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == AuthWebViewRenderer.class)
			mono.android.TypeManager.Activate ("POSMobile.Droid.Renderers.AuthWebViewRenderer, POSMobile.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public AuthWebViewRenderer (android.content.Context context)
	{
		super (context);
		if (getClass () == AuthWebViewRenderer.class)
			mono.android.TypeManager.Activate ("POSMobile.Droid.Renderers.AuthWebViewRenderer, POSMobile.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}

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
