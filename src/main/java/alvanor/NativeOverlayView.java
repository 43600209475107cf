/*
 * Android View whose drawing and layout are done by managed code. The static block registers
 * onDraw and onLayout as native methods. Each of the four constructors calls the matching View
 * constructor and then activates a managed peer with the same arguments. Both overrides pass
 * straight through, and refList keeps Java objects reachable for the managed side.
 */
package alvanor;

public class NativeOverlayView
	extends android.view.View
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Neither entry names an invoker, so both handlers are looked up on the registered view
		// type itself.
		__md_methods = 
			"n_onDraw:(Landroid/graphics/Canvas;)V:GetOnDraw_Landroid_graphics_Canvas_Handler\n" +
			"n_onLayout:(ZIIII)V:GetOnLayout_ZIIIIHandler\n" +
			"";
		mono.android.Runtime.register ("Mobile.Xamarin.Platforms.Android.Views.NativeOverlayView, Mobile.Xamarin", NativeOverlayView.class, __md_methods);
	}


	public NativeOverlayView (android.content.Context context)
	{
		super (context);
		if (getClass () == NativeOverlayView.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Views.NativeOverlayView, Mobile.Xamarin", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public NativeOverlayView (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == NativeOverlayView.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Views.NativeOverlayView, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public NativeOverlayView (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The type list grows by one colon-separated entry per argument, matching the Object
		// array, and defStyleAttr is boxed to an Integer there.
		if (getClass () == NativeOverlayView.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Views.NativeOverlayView, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public NativeOverlayView (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
		if (getClass () == NativeOverlayView.class)
			mono.android.TypeManager.Activate ("Mobile.Xamarin.Platforms.Android.Views.NativeOverlayView, Mobile.Xamarin", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr, defStyleRes });
	}


	/**
	 * The canvas is the one the framework supplies for this draw pass, so managed code should draw
	 * on it only during the call.
	 */
	public void onDraw (android.graphics.Canvas canvas)
	{
		n_onDraw (canvas);
	}

	private native void n_onDraw (android.graphics.Canvas canvas);


	/**
	 * Bounds are relative to the parent, so for left 10 and right 110 the view is 100 pixels wide;
	 * changed says whether size or position differ from the last layout.
	 */
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		n_onLayout (changed, left, top, right, bottom);
	}

	private native void n_onLayout (boolean changed, int left, int top, int right, int bottom);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
