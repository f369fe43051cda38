/*
 * Stand-in for the MTA analytics SDK (an analytics service, not rebuilt here): sends nothing and
 * logs each call with the context it was given.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatService {

	public static boolean startStatService(Context context, String appKey, String sdkVersion) {
		Log.i(StatConfig.TAG, "startStatService " + context.getClass().getName() + " " + sdkVersion);
		return true;
	}

	public static void onResume(Context context) {
		Log.i(StatConfig.TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(StatConfig.TAG, "onPause " + context.getClass().getName());
	}
}
