/*
 * Java peer for a managed button renderer. The static block registers the class with the Mono
 * runtime. Every constructor runs the base button renderer's constructor and then activates the
 * managed counterpart with the same arguments. The refList pair holds objects the runtime wants
 * kept alive alongside this view, and releases them on request.
 */
package lannora;

public class CustomButtonRenderer
	extends crc643f46942d9dd1fff9.ButtonRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Mobile.Xamarin.Platforms.Android.Renderers.CustomButtonRenderer, Mobile.Xamarin", CustomButtonRenderer.class, __md_methods);
	}


	public CustomButtonRenderer (android.content.Context context)
	{
		super (context);
		// The getClass test skips activation when a subclass is being built, which leaves binding
		// that object to whatever type it really is.
		if (getClass () == CustomButtonRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.CustomButtonRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CustomButtonRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == CustomButtonRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.CustomButtonRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CustomButtonRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// The signature string lists the managed parameter types in the same order as the argument
		// array: context, attrs, then defStyle as an Int32.
		if (getClass () == CustomButtonRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.CustomButtonRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first call only, and every later call appends to the same
		// list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Only entries are dropped; refList itself remains non-null once it has been created.
		if (refList != null)
			refList.clear ();
	}
}
