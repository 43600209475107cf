// Stand-in for the Xamarin.Forms Java peer crc643f46942d9dd1fff9.WebViewRenderer (Xamarin.Forms.Platform.Android): a plain subclass of ViewRenderer_2.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

public class WebViewRenderer extends ViewRenderer_2 {
    public WebViewRenderer(Context context) {
        super(context);
    }

    public WebViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
