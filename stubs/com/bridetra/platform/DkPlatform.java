/*
 * Stand-in for the account and pay SDK (a sign-in and billing service, not rebuilt here). No one
 * signs in: dkLogin reports 1106 (cancelled) unless a test's own call set another result, and a
 * charge always answers unpaid. It logs what it is asked.
 */
package com.bridetra.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bridetra.platform.entry.DkBaseUserInfo;

public class DkPlatform {
	static final String TAG = "DkPlatform";
	private static DkPlatform instance;

	private int loginResult = 1106;
	private DkBaseUserInfo user;
	private DkProCallbackListener.OnUserLogoutLister logoutListener;

	public static synchronized DkPlatform getInstance() {
		if (instance == null) {
			instance = new DkPlatform();
		}
		return instance;
	}

	public void init(Context ctx, DkPlatformSettings settings) {
		Log.i(TAG, "init " + settings.category + " appId=" + settings.appId + " appKey=" + settings.appKey + " appSecret=" + settings.appSecret);
	}

	public void dkSetScreenOrientation(int orientation) {
		Log.i(TAG, "orientation " + orientation);
	}

	public void dkSetOnUserLogoutListener(DkProCallbackListener.OnUserLogoutLister listener) {
		logoutListener = listener;
	}

	/** For tests: the result that the next sign-in reports, and the user it signs in. */
	public void setLoginResult(int code, DkBaseUserInfo user) {
		loginResult = code;
		this.user = user;
	}

	public void dkLogin(Activity activity, DkProCallbackListener.OnLoginProcessListener listener) {
		listener.onLoginProcess(loginResult);
	}

	public DkBaseUserInfo dkGetMyBaseInfo(Activity activity) {
		return user;
	}

	/** The account screen: here the user can only sign out. */
	public void dkAccountManager(Context ctx) {
		Log.i(TAG, "account screen");
	}

	/** The user signs out in the account screen. */
	public void dkLogout() {
		user = null;
		if (logoutListener != null) {
			logoutListener.onUserLogout();
		}
	}

	public void dkUniPayForCoin(Activity activity, int rate, String title, String orderId, int price, String extra,
			DkProCallbackListener.OnExitChargeCenterListener listener) {
		Log.i(TAG, "charge " + orderId + " " + title + " " + price);
		listener.doOrderCheck(false, orderId);
	}
}
