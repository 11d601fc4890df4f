package com.zalvavex.phone.treadmill.handler;

import android.webkit.WebViewClient;

/**
 * The media screen's web pages: with a WebViewClient set, links open inside the WebView instead of
 * the browser.
 */
public class MediaPlayWebViewClient extends WebViewClient {
}
