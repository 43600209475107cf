/*
 * Java peer of a managed overlay view renderer built on the two-type-parameter view renderer base.
 * Loading the class registers it with the Mono runtime. Every constructor hands its arguments to
 * the base class and then, unless a subclass is being built, activates the managed peer with
 * matching parameter types. refList holds runtime-supplied references until
 * monodroidClearReferences empties it.
 */
package lannora;

public class OverlayViewRenderer
	extends crc643f46942d9dd1fff9.ViewRenderer_2
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Links this Java class to the managed type, so the runtime can locate it by that
		// assembly-qualified name.
		mono.android.Runtime.register ("Mobile.Xamarin.Platforms.Android.Renderers.OverlayViewRenderer, Mobile.Xamarin", OverlayViewRenderer.class, __md_methods);
	}


	public OverlayViewRenderer (android.content.Context context)
	{
		super (context);
		// The exact-class check stops a subclass constructor from also activating this managed
		// type through this path.
		if (getClass () == OverlayViewRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.OverlayViewRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public OverlayViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == OverlayViewRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.OverlayViewRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public OverlayViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == OverlayViewRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.OverlayViewRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	/**
	 * Starts out null and is only filled by monodroidAddReference.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The first add creates the list; every add after that appends to it, and duplicates are
		// kept.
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
