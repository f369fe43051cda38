/*
 * Stand-in for the Cordova 1.x web-app framework (not served by any registry): the exec bridge.
 * prompt(argsJson, "gap:" + [service, action, callbackId]) runs that plugin's execute off the UI
 * thread and sends its result back to the page.
 */
package org.apache.cordova;

import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class CordovaChromeClient extends WebChromeClient {
	private DroidGap ctx;

	public CordovaChromeClient(Context ctx) {
		this.ctx = (DroidGap) ctx;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		if (defaultValue == null || !defaultValue.startsWith("gap:")) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
		try {
			JSONArray array = new JSONArray(defaultValue.substring(4));
			final Plugin plugin = ctx.plugins.get(array.getString(0));
			final String action = array.getString(1);
			final String callbackId = array.getString(2);
			final JSONArray args = new JSONArray(message);
			if (plugin == null) {
				throw new IllegalArgumentException("no plugin " + array.getString(0));
			}
			new Thread(new Runnable() {
				public void run() {
					PluginResult r = plugin.execute(action, args, callbackId);
					if (r != null && r.getStatus() != PluginResult.Status.NO_RESULT) {
						ctx.sendJavascript(r.getStatus() == PluginResult.Status.OK ? r.toSuccessCallbackString(callbackId)
								: r.toErrorCallbackString(callbackId));
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			result.confirm("");
		}
		return true;
	}
}
