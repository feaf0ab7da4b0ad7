/*
 * A WebView subclass that renders offscreen at a fixed size and tracks loading through a
 * ZenmetraWebViewClient. Initialize must run before any load, because it creates the client that
 * the load and status methods read. loadUrl and loadHtml clear the client's loaded flag and error
 * before starting a load. loadHtml also sets the loaded flag itself once the page is ready to
 * draw.
 */
package com.zenmetra.webview;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class ZenmetraWebView extends WebView {

    ZenmetraWebViewClient webViewClient;

	public boolean isPageLoaded() {

        return webViewClient.pageHasLoaded;  
	}

    public String getWebpageError() {
        return webViewClient.webpageError;
    }
	
	public ZenmetraWebView() {
		this(UnityPlayer.currentActivity);
	}
	
	public ZenmetraWebView(Context context) {
		super(context);
		
	}
	
	

	public void Initialize(int width,int height) {
		// Giving the view a fixed layout lets draw() render it at width by height.
		this.layout(0, 0, width, height);
		this.setDrawingCacheEnabled(true);
		this.clearCache(true);
		

		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}

		webViewClient = new ZenmetraWebViewClient();
		this.setWebViewClient(webViewClient);


		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setWebContentsDebuggingEnabled(false);
		
		this.setWebChromeClient(new WebChromeClient()  {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				// Returning true marks console messages as handled, so page logs go no further.
				return true;
			}
			
		});
	}

    @Override
	public void loadUrl(String url) {
        webViewClient.pageHasLoaded = false;
        webViewClient.webpageError = "";
        super.loadUrl(url);
    }

	public void loadHtml(String html) {

        webViewClient.pageHasLoaded = false;
        webViewClient.webpageError = "";
           // The markup is Base64-encoded because loadData is told to decode it with the "base64"
           // encoding argument.
           String encodedStringData =  android.util.Base64.encodeToString(html.getBytes(), Base64.NO_PADDING);
           this.loadData(encodedStringData,"text/html", "base64");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the page counts as loaded once its visual state is ready to
            // draw. Older versions lack this callback, so the page is marked loaded straight away.
            postVisualStateCallback  (1,new VisualStateCallback(){
                public void onComplete(long requestId){
                    webViewClient.pageHasLoaded = true;
                }
            });
        }
        else
        {
            webViewClient.pageHasLoaded = true;
        }

    }

}
