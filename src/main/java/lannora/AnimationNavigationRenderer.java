/*
 * Acts as the Java peer of a managed navigation-page renderer. Loading the class registers it with
 * the Mono runtime. Each constructor builds the Java base view first and then has the runtime
 * create the matching managed object. Objects passed in through monodroidAddReference stay
 * reachable from this instance until monodroidClearReferences runs.
 */
package lannora;

public class AnimationNavigationRenderer
	extends crc64720bb2db43a66fe9.NavigationPageRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Runs once when the class loads and binds this Java class to the managed type named in
		// the first argument.
		mono.android.Runtime.register ("Mobile.Xamarin.Platforms.Android.Renderers.AnimationNavigationRenderer, Mobile.Xamarin", AnimationNavigationRenderer.class, __md_methods);
	}


	public AnimationNavigationRenderer (android.content.Context context)
	{
		super (context);
		// Activation happens only for an exact instance of this class, so a subclass instance is
		// not bound to this managed type here.
		if (getClass () == AnimationNavigationRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.AnimationNavigationRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public AnimationNavigationRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == AnimationNavigationRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.AnimationNavigationRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public AnimationNavigationRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		if (getClass () == AnimationNavigationRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.AnimationNavigationRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	/**
	 * Stays null until the first reference arrives, so a peer that is never pinned allocates no
	 * list.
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
		// The null check covers a clear that comes before any add; clearing keeps the list for
		// later adds.
		if (refList != null)
			refList.clear ();
	}
}
