/*
 * Links a Java view class with its managed dropdown renderer. Registration with the Mono runtime
 * happens once, at class load. Each constructor delegates to the generic visual-element renderer
 * base and then, for an exact instance, creates the managed object through TypeManager. References
 * handed to this peer are kept in refList until they are cleared.
 */
package lannora;

public class DropdownRenderer
	extends crc643f46942d9dd1fff9.VisualElementRenderer_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The managed type name given here has to match the one used in each Activate call below.
		mono.android.Runtime.register ("Mobile.Xamarin.Platforms.Android.Renderers.DropdownRenderer, Mobile.Xamarin", DropdownRenderer.class, __md_methods);
	}


	public DropdownRenderer (android.content.Context context)
	{
		super (context);
		// Subclass instances bypass this call, because getClass then returns the subclass rather
		// than DropdownRenderer.
		if (getClass () == DropdownRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.DropdownRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public DropdownRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == DropdownRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.DropdownRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public DropdownRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == DropdownRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.DropdownRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	/**
	 * Holding objects here keeps them reachable from this Java instance for as long as they are
	 * listed.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation means a peer that never receives a reference never allocates a list.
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
