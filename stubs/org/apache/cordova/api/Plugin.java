/*
 * Stand-in for the Cordova 1.x web-app framework (not served by any registry): the members this
 * project calls, written from its callers.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.json.JSONArray;

public abstract class Plugin {
	public CordovaInterface ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	public void sendJavascript(String statement) {
		ctx.sendJavascript(statement);
	}

	public void success(String message, String callbackId) {
		sendJavascript(new PluginResult(PluginResult.Status.OK, message).toSuccessCallbackString(callbackId));
	}

	public void error(String message, String callbackId) {
		sendJavascript(new PluginResult(PluginResult.Status.ERROR, message).toErrorCallbackString(callbackId));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
