package com.zalvavex.phone.treadmill.handler;

import android.webkit.WebChromeClient;

/**
 * The media screen's web pages: a WebChromeClient lets their JavaScript dialogs and video show.
 */
public class MediaPlayWebChromeClient extends WebChromeClient {
}
