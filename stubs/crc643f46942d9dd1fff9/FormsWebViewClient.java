// Stand-in for the Xamarin.Forms Java peer crc643f46942d9dd1fff9.FormsWebViewClient (Xamarin.Forms.Platform.Android): a plain subclass of android.webkit.WebViewClient.
package crc643f46942d9dd1fff9;

/**
 * Overrides nothing, so page events are not forwarded as in Xamarin.Forms.
 */
public class FormsWebViewClient extends android.webkit.WebViewClient {
    public FormsWebViewClient() {
        super();
    }
}
