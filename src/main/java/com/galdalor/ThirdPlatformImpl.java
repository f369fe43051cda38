/*
 * Contract for a class that ThirdPlatform can load: initPlatform runs right after reflective
 * creation, then lifecycle and account calls follow. The nested interfaces are optional extras,
 * found by instanceof checks.
 */
package com.galdalor;

import android.content.Context;
import android.content.Intent;

public interface ThirdPlatformImpl {
	/**
	 * Receives the tag's params attribute, which may be null.
	 */
	public void initPlatform(String params);
	public void startPlatform(Context c, ThirdPlatformCallback callback, int orientation);
	public void login(String params);
	public void update(String params);
	public void message(String params);
	public void onResume();
	public void enterPlatform();
	public void onPause();
	public void finishPlatform();
	public void onActivityResult(int requestCode, int resultCode, Intent data);

	// 下面是一些拓展接口
	public static interface IOnLoginEndCallBack {
		void OnLoginEndCallBack(String params);
	}

	public static interface ILogout {
		void logout();
	}

	public static interface IShowAD {
		void showAD(String params);
	}
}
