/*
 * Stand-in for the Cordova 1.x web-app framework (not served by any registry): the base
 * WebViewClient that the project's client extends.
 */
package org.apache.cordova;

import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {
	public CordovaWebViewClient(DroidGap ctx) {
	}
}
