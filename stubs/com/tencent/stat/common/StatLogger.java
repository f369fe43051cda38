/*
 * Stand-in for the MTA analytics SDK (an analytics service, not rebuilt here): logs what it is given.
 */
package com.tencent.stat.common;

import android.util.Log;

public class StatLogger {
	private final String tag;

	public StatLogger(String tag) {
		this.tag = tag;
	}

	public void d(Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void error(Object msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
