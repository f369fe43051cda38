/*
 * Stand-in for the Cordova 1.x web-app framework (not served by any registry): the DroidGap
 * activity with the members this project calls, written from its callers. Plugins are read from
 * res/xml/plugins.xml: <plugin name="service" value="class"/>.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;

import java.util.HashMap;

public class DroidGap extends Activity implements CordovaInterface {
	protected WebView appView;
	protected LinearLayout root;
	HashMap<String, Plugin> plugins = new HashMap<String, Plugin>();
	private Plugin activityResultCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadConfiguration();
	}

	protected void loadConfiguration() {
	}

	public void init(WebView webView, WebViewClient webViewClient, WebChromeClient webChromeClient) {
		appView = webView;
		appView.getSettings().setJavaScriptEnabled(true);
		appView.setWebViewClient(webViewClient);
		appView.setWebChromeClient(webChromeClient);
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(appView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 1.0f));
		loadPlugins();
	}

	private void loadPlugins() {
		int id = getResources().getIdentifier("plugins", "xml", getPackageName());
		if (id == 0) {
			return;
		}
		XmlResourceParser xml = getResources().getXml(id);
		int eventType = -1;
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			try {
				if (eventType == XmlResourceParser.START_TAG && xml.getName().equals("plugin")) {
					Plugin plugin = (Plugin) Class.forName(xml.getAttributeValue(null, "value")).newInstance();
					plugin.ctx = this;
					plugins.put(xml.getAttributeValue(null, "name"), plugin);
				}
				eventType = xml.next();
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		xml.close();
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	public void sendJavascript(final String statement) {
		runOnUiThread(new Runnable() {
			public void run() {
				appView.loadUrl("javascript:" + statement);
			}
		});
	}

	public void pause() {
		if (appView != null) {
			appView.pauseTimers();
			appView.loadUrl("javascript:try{cordova.fireDocumentEvent('pause');}catch(e){}");
		}
	}

	public void resume() {
		if (appView != null) {
			appView.resumeTimers();
			appView.loadUrl("javascript:try{cordova.fireDocumentEvent('resume');}catch(e){}");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resume();
	}

	public void setRootViewMargin(int margin) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		params.setMargins(0, margin, 0, margin);
		root.setLayoutParams(params);
	}

	public void setActivityResultCallback(Plugin plugin) {
		activityResultCallback = plugin;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (activityResultCallback != null) {
			activityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	public Context getContext() {
		return this;
	}
}
