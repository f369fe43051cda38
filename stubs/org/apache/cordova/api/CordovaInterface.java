/*
 * Stand-in for the Cordova 1.x web-app framework (not served by any registry): the members this
 * project calls, written from its callers.
 */
package org.apache.cordova.api;

import android.content.Context;

public interface CordovaInterface {
	public Context getContext();

	public void setActivityResultCallback(Plugin plugin);

	public void sendJavascript(String statement);
}
