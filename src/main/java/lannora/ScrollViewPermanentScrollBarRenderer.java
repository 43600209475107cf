/*
 * Pairs a Java scroll-view renderer subclass with its managed counterpart. A static block
 * registers the class with the Mono runtime once it loads. Each of the three constructors builds
 * the base scroll-view renderer and then, when the object is exactly this class, asks TypeManager
 * to create the managed object with the same arguments, described by a type-signature string.
 * Objects passed to monodroidAddReference stay reachable from this view until
 * monodroidClearReferences clears them.
 */
package lannora;

public class ScrollViewPermanentScrollBarRenderer
	extends crc643f46942d9dd1fff9.ScrollViewRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The type name passed here is the same string that each constructor's Activate call uses.
		mono.android.Runtime.register ("Mobile.Xamarin.Platforms.Android.Renderers.ScrollViewPermanentScrollBarRenderer, Mobile.Xamarin", ScrollViewPermanentScrollBarRenderer.class, __md_methods);
	}


	public ScrollViewPermanentScrollBarRenderer (android.content.Context context)
	{
		super (context);
		// For a subclass instance getClass differs, so this activation is skipped and the managed
		// binding is left to that subclass.
		if (getClass () == ScrollViewPermanentScrollBarRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.ScrollViewPermanentScrollBarRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public ScrollViewPermanentScrollBarRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The second argument lists the managed parameter types in the same order as the Object
		// array: Context, then IAttributeSet.
		if (getClass () == ScrollViewPermanentScrollBarRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.ScrollViewPermanentScrollBarRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public ScrollViewPermanentScrollBarRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == ScrollViewPermanentScrollBarRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.ScrollViewPermanentScrollBarRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	/**
	 * Holding objects in this list keeps them reachable from this peer until it is cleared.
	 */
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
		// A clear that arrives before any add finds refList null and does nothing; otherwise the
		// emptied list is kept for reuse.
		if (refList != null)
			refList.clear ();
	}
}
