package com.zenmetra.webview;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Records the renderer's callbacks for ZenmetraWebView: when the page has finished, why the main
 * page failed ("" while it has not), and the last failure of anything else.
 */
public class ZenmetraWebViewClient extends WebViewClient {

    public boolean pageHasLoaded = false;
    public String webpageError = "";
    public String minorError = "";

    @Override
    public void onPageFinished(WebView view, String url) {
        pageHasLoaded = true;
    }

    // Called for the main page only.
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        webpageError = description;
    }

    // WebViewClient passes a main page error on to the overload above.
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            super.onReceivedError(view, request, error);
        } else {
            // Stored as the description, a space, then the URL. A later failure overwrites it.
            minorError = error.getDescription() + " " + request.getUrl();
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error statuses come here even for the main page, so they never set webpageError.
        minorError = errorResponse.getStatusCode() + " " + request.getUrl();
    }
}
