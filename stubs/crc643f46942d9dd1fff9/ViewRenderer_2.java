// Stand-in for the Xamarin.Forms Java peer crc643f46942d9dd1fff9.ViewRenderer_2 (Xamarin.Forms.Platform.Android): a plain subclass of VisualElementRenderer_1.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

public class ViewRenderer_2 extends VisualElementRenderer_1 {
    public ViewRenderer_2(Context context) {
        super(context);
    }

    /**
     * Inherits the empty onLayout, so no native control is laid out, unlike Xamarin.Forms'
     * ViewRenderer.
     */
    public ViewRenderer_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewRenderer_2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
