// Stand-in for the Xamarin.Forms Java peer crc643f46942d9dd1fff9.VisualElementRenderer_1 (Xamarin.Forms.Platform.Android): a plain subclass of android.view.ViewGroup.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Its empty onLayout places no children, unlike the Xamarin.Forms renderer, which lays out its
 * views.
 */
public class VisualElementRenderer_1 extends android.view.ViewGroup {
    public VisualElementRenderer_1(Context context) {
        super(context);
    }

    public VisualElementRenderer_1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisualElementRenderer_1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
