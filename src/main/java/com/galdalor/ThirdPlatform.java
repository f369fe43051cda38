/*
 * Loads a platform implementation whose class is named in the XML resource "thirdplatform" and
 * forwards lifecycle and account calls to it. The constructor looks for a string tag whose name
 * attribute is thirdplatform. It creates the class named in its value attribute by reflection and
 * calls initPlatform with the tag's params attribute. Every forwarding method does nothing while
 * no implementation is loaded. Optional features are reached only when the implementation also
 * implements a nested interface of ThirdPlatformImpl or ThirdPlatformImpl2.
 */
package com.galdalor;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dorvivia.util.config;

public class ThirdPlatform {

	public static final String LOG_TAG = "ThirdPlatform";
	public static final String SDK_VERSION = "1";

	public static final boolean DEBUG = config.DEBUG;

	/**
	 * Stays null when the resource or the matching tag is missing, or when loading fails; the null
	 * checks below turn every call into a no-op then.
	 */
	public ThirdPlatformImpl tpImpl;

	/**
	 * Passed to login, loginEnd, update, message and showAD; nothing in this class assigns it, so
	 * a caller must set it before those calls.
	 */
	public String params;

	public ThirdPlatform() {

	}
	public ThirdPlatform(Context ctx) {

		// An identifier of 0 means no res/xml/thirdplatform resource exists, so the object keeps
		// tpImpl null.
		int stringId = ctx.getResources().getIdentifier("thirdplatform", "xml", ctx.getPackageName());
		if (stringId == 0) {
			Log.i("init ERROR", "config.xml missing. Ignoring...");
			return;
		}
		XmlResourceParser values = ctx.getResources().getXml(stringId);
		// Starting at -1, which is no parser event, makes the first pass skip the tag check and
		// call next() to reach the first real event.
		int eventType = -1;
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			try {
				if (eventType == XmlResourceParser.START_TAG) {
					String strNode = values.getName();
					if (strNode.equals("string")) {
						String key = values.getAttributeValue(null, "name");
						String value = values.getAttributeValue(null, "value");
						// This local shadows the field and is passed only to initPlatform; it is
						// null when the tag has no params attribute.
						String params = values.getAttributeValue(null, "params");

						// A string tag without a name attribute gives a null key, so this throws;
						// the catch below then ends the scan. A second matching tag would replace
						// the first instance.
						if (key.equals("thirdplatform")) {
							// The value must be a fully qualified class with an accessible
							// no-argument constructor that implements ThirdPlatformImpl; otherwise
							// the exception ends the scan with tpImpl unset.
							Class impl = Class.forName(value);
							tpImpl = (ThirdPlatformImpl) impl.newInstance();
							tpImpl.initPlatform(params);
						}
					}
				}
				eventType = values.next();
			} catch (Exception e) {
				e.printStackTrace();
				// the parser has not advanced, so retrying would repeat the same event forever
				break;
			}
		}
		values.close();
	}


	public void startPlatform(Context c, ThirdPlatformCallback callback, int orientation) {
		if (tpImpl != null) {
			tpImpl.startPlatform(c, callback, orientation);
		}
	}

	public void onResume() {
		if (tpImpl != null) {
			tpImpl.onResume();
		}
	}

	public void enterPlatform() {
		if (tpImpl != null) {
			tpImpl.enterPlatform();
		}
	}

	public void onPause() {
		if (tpImpl != null) {
			tpImpl.onPause();
		}
	}

	public void finishPlatform() {
		if (tpImpl != null) {
			tpImpl.finishPlatform();
		}
	}

	public void login() {
		if (tpImpl != null) {
			tpImpl.login(params);
		}
	}
	public void loginEnd() {
		if (tpImpl != null)
		{
			// Reached only when the implementation also implements IOnLoginEndCallBack; otherwise
			// the call is silently skipped.
			if ( tpImpl instanceof ThirdPlatformImpl.IOnLoginEndCallBack )
			{
				((ThirdPlatformImpl.IOnLoginEndCallBack)tpImpl).OnLoginEndCallBack(params);
			}
		}
	}

	public void update() {
		if (tpImpl != null) {
			tpImpl.update(params);
		}
	}

	public void message() {
		if (tpImpl != null) {
			tpImpl.message(params);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (tpImpl != null) {
			tpImpl.onActivityResult(requestCode, resultCode, data);
		}
	}
	public void logout() {
		if (tpImpl != null) {
			if (tpImpl instanceof ThirdPlatformImpl.ILogout) {
				((ThirdPlatformImpl.ILogout) tpImpl).logout();
			}
		}
	}
	/**
	 * Returns false when nothing is loaded or the implementation is not a ThirdPlatformImpl2, so
	 * the caller handles exit itself.
	 */
	public boolean onExitGame() {
		if (tpImpl != null) {
			if (tpImpl instanceof ThirdPlatformImpl2) {
				return (( ThirdPlatformImpl2 ) tpImpl).onExit();
			}
		}
		return false;
	}
	public void NdUserFeedback() {
		if (tpImpl != null) {
			if (tpImpl instanceof ThirdPlatformImpl2) {
				(( ThirdPlatformImpl2 ) tpImpl).UserFeedback();
			}
		}
	}
	public void ndEnterAppBBS() {
		if (tpImpl != null) {
			if (tpImpl instanceof ThirdPlatformImpl2) {
				(( ThirdPlatformImpl2 ) tpImpl).EnterAppBBS();
			}
		}
	}
	public void showAD() {
		if (tpImpl != null) {
			if (tpImpl instanceof ThirdPlatformImpl.IShowAD) {
				(( ThirdPlatformImpl.IShowAD ) tpImpl).showAD(params);
			}
		}
	}
}
