// Stand-in for the Xamarin.Forms Java peer crc643f46942d9dd1fff9.FormsAppCompatActivity (Xamarin.Forms.Platform.Android): a plain subclass of android.app.Activity.
package crc643f46942d9dd1fff9;

public class FormsAppCompatActivity extends android.app.Activity {
    public FormsAppCompatActivity() {
        super();
    }

    /**
     * The layout id is ignored here; AppCompatActivity would set it as content view.
     */
    public FormsAppCompatActivity(int contentLayoutId) {
        super();
    }
}
