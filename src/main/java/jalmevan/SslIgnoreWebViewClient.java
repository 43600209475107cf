/*
 * Lets managed code handle a WebView client's SSL errors and load errors by passing each callback
 * straight to a native method. The static block registers those two methods, and the constructors
 * bind each Java instance to its managed peer. The second constructor forwards its renderer only
 * to the managed side.
 */
package jalmevan;

public class SslIgnoreWebViewClient
	extends crc643f46942d9dd1fff9.FormsWebViewClient
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry holds the native name, JNI signature and handler getter,
		// separated by colons; for example
		// (Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V
		// takes three objects and returns void.
		__md_methods = 
			"n_onReceivedSslError:(Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V:GetOnReceivedSslError_Landroid_webkit_WebView_Landroid_webkit_SslErrorHandler_Landroid_net_http_SslError_Handler\n" +
			"n_onReceivedError:(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V:GetOnReceivedError_Landroid_webkit_WebView_Landroid_webkit_WebResourceRequest_Landroid_webkit_WebResourceError_Handler\n" +
			"";
		mono.android.Runtime.register ("POSMobile.Droid.Renderers.SslIgnoreWebViewClient, POSMobile.Android", SslIgnoreWebViewClient.class, __md_methods);
	}


	public SslIgnoreWebViewClient ()
	{
		super ();
		if (getClass () == SslIgnoreWebViewClient.class)
			mono.android.TypeManager.Activate ("POSMobile.Droid.Renderers.SslIgnoreWebViewClient, POSMobile.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * With no explicit super call, Java runs the superclass's no-argument constructor, so the
	 * renderer reaches only the managed peer through Activate.
	 */
	public SslIgnoreWebViewClient (crc643f46942d9dd1fff9.WebViewRenderer renderer)
	{
		if (getClass () == SslIgnoreWebViewClient.class)
			mono.android.TypeManager.Activate ("POSMobile.Droid.Renderers.SslIgnoreWebViewClient, POSMobile.Android", "Xamarin.Forms.Platform.Android.WebViewRenderer, Xamarin.Forms.Platform.Android", this, new java.lang.Object[] { renderer });
	}


	@Override
	public void onReceivedSslError (android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error)
	{
		// The inherited onReceivedSslError is not called here; what becomes of handler rests
		// entirely with managed code.
		n_onReceivedSslError (view, handler, error);
	}

	private native void n_onReceivedSslError (android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error);


	@Override
	public void onReceivedError (android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error)
	{
		n_onReceivedError (view, request, error);
	}

	private native void n_onReceivedError (android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error);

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
		if (refList != null)
			refList.clear ();
	}
}
