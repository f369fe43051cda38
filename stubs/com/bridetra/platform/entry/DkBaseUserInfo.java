/*
 * Stand-in for the account and pay SDK (a sign-in and billing service, not rebuilt here): the
 * signed-in user.
 */
package com.bridetra.platform.entry;

public class DkBaseUserInfo {
	private final String uid;
	private final String sessionId;

	public DkBaseUserInfo(String uid, String sessionId) {
		this.uid = uid;
		this.sessionId = sessionId;
	}

	public String getUid() {
		return uid;
	}

	public String getSessionId() {
		return sessionId;
	}
}
