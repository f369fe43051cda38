package com.galdalor;

/**
 * Receives a platform's results as JSON text, e.g. {event:'login',result:'success',...}.
 */
public interface ThirdPlatformCallback {
	public void onThirdPlatformCallback(String jsonParams);
}
