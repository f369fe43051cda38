/*
 * Stand-in for the account and pay SDK (a sign-in and billing service, not rebuilt here).
 */
package com.bridetra.platform;

public class DkProCallbackListener {

	public interface OnLoginProcessListener {
		void onLoginProcess(int code);
	}

	public interface OnUserLogoutLister {
		void onUserLogout();
	}

	public interface OnExitChargeCenterListener {
		void doOrderCheck(boolean paid, String orderId);
	}
}
