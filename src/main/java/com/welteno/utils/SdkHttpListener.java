/*
 * Callback for one HTTP request: response text, failure code, or cancellation.
 */
package com.welteno.utils;

public interface SdkHttpListener {

	int CODE_NULL_RESPONSE = 0;

	void onResponse(String result);

	void onFail(int errCode);

	void onCancelled();
}
