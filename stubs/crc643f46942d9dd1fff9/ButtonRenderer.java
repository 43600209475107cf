// Stand-in for the Xamarin.Forms Java peer crc643f46942d9dd1fff9.ButtonRenderer (Xamarin.Forms.Platform.Android): a plain subclass of ViewRenderer_2.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

public class ButtonRenderer extends ViewRenderer_2 {
    public ButtonRenderer(Context context) {
        super(context);
    }

    public ButtonRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
