/*
 * Stand-in for the Cordova 1.x web-app framework (not served by any registry): the members this
 * project calls, written from its callers.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
	public enum Status {
		NO_RESULT, OK, ERROR
	}

	private final Status status;
	private final String message;
	private boolean keepCallback = false;

	public PluginResult(Status status) {
		this(status, status.name());
	}

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = JSONObject.quote(message);
	}

	public Status getStatus() {
		return status;
	}

	public void setKeepCallback(boolean b) {
		keepCallback = b;
	}

	private String toJSONString() {
		return "{status:" + status.ordinal() + ",message:" + message + ",keepCallback:" + keepCallback + "}";
	}

	public String toSuccessCallbackString(String callbackId) {
		return "cordova.callbackSuccess('" + callbackId + "'," + toJSONString() + ");";
	}

	public String toErrorCallbackString(String callbackId) {
		return "cordova.callbackError('" + callbackId + "'," + toJSONString() + ");";
	}
}
