/*
 * Runs a GET on a new thread with 10-second timeouts, reading the body only for status 200. It
 * then posts the outcome to the main looper: onResponse with the body for 200, otherwise onFail
 * with the status, or with CODE_NULL_RESPONSE when the request threw.
 */
package com.welteno.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorvivia.engine.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET request off the main thread; the listener is called on the main thread.
 */
public class SdkHttpTask {

	/**
	 * The context is not kept.
	 */
	public SdkHttpTask(Context ctx) {
	}

	public void doGet(final SdkHttpListener listener, final String url) {
		// Bound to the main looper, not the caller's, so doGet can be called from any thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int status = SdkHttpListener.CODE_NULL_RESPONSE;
				String body = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					status = conn.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						body = new String(Utils.readStream(conn.getInputStream()), "UTF-8");
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					// Overwrites any status already read, so a failure while reading a 200 body is
					// still reported through onFail.
					status = SdkHttpListener.CODE_NULL_RESPONSE;
				}
				final int code = status;
				final String result = body;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (code == HttpURLConnection.HTTP_OK) {
							listener.onResponse(result);
						} else {
							listener.onFail(code);
						}
					}
				});
			}
		}).start();
	}
}
