// Stand-in for the Xamarin.Forms Java peer crc64720bb2db43a66fe9.NavigationPageRenderer (Xamarin.Forms.Platform.Android.AppCompat): a plain subclass of crc643f46942d9dd1fff9.VisualElementRenderer_1.
package crc64720bb2db43a66fe9;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Inherits the empty onLayout, so toolbar and pages are never laid out, unlike Xamarin.Forms.
 */
public class NavigationPageRenderer extends crc643f46942d9dd1fff9.VisualElementRenderer_1 {
    public NavigationPageRenderer(Context context) {
        super(context);
    }

    public NavigationPageRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationPageRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
