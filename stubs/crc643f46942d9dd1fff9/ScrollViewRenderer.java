// Stand-in for the Xamarin.Forms Java peer crc643f46942d9dd1fff9.ScrollViewRenderer (Xamarin.Forms.Platform.Android): a plain subclass of android.widget.ScrollView.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollViewRenderer extends android.widget.ScrollView {
    public ScrollViewRenderer(Context context) {
        super(context);
    }

    public ScrollViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
