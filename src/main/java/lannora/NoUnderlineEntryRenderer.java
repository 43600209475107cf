/*
 * Java counterpart of a managed entry renderer. When it loads, the class registers itself with the
 * Mono runtime under a managed type name. Its constructors pass the context, and any attributes
 * and style, to the base entry renderer, then activate the managed object for exact instances
 * only. Two overrides let the runtime add objects to this peer and later clear them.
 */
package lannora;

public class NoUnderlineEntryRenderer
	extends crc643f46942d9dd1fff9.EntryRenderer
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// Executes a single time per class load, before any constructor below can run.
		mono.android.Runtime.register ("Mobile.Xamarin.Platforms.Android.Renderers.NoUnderlineEntryRenderer, Mobile.Xamarin", NoUnderlineEntryRenderer.class, __md_methods);
	}


	public NoUnderlineEntryRenderer (android.content.Context context)
	{
		super (context);
		// The super call must complete first, so the Java view already exists when the managed
		// object is bound to it.
		if (getClass () == NoUnderlineEntryRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.NoUnderlineEntryRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public NoUnderlineEntryRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == NoUnderlineEntryRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.NoUnderlineEntryRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public NoUnderlineEntryRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		// With three arguments, the Activate signature gains an Int32 entry for defStyle, listed
		// after the attribute-set type.
		if (getClass () == NoUnderlineEntryRenderer.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Renderers.NoUnderlineEntryRenderer, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyle });
	}

	/**
	 * Entries are strong references, so anything listed here cannot be collected while this peer
	 * is alive.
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
		// Calling this before any add is harmless, because refList is still null and nothing
		// happens.
		if (refList != null)
			refList.clear ();
	}
}
