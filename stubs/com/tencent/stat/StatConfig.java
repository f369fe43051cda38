/*
 * Stand-in for the MTA analytics SDK (an analytics service, not rebuilt here): logs each setting.
 */
package com.tencent.stat;

import android.util.Log;

public class StatConfig {
	static final String TAG = "MtaSDK";

	public static void setDebugEnable(boolean enable) {
		Log.d(TAG, "setDebugEnable " + enable);
	}

	public static void setAutoExceptionCaught(boolean enable) {
		Log.d(TAG, "setAutoExceptionCaught " + enable);
	}

	public static void setStatSendStrategy(StatReportStrategy strategy) {
		Log.d(TAG, "setStatSendStrategy " + strategy);
	}
}
