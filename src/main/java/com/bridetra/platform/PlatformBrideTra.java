/*
 * Connects the host to the DkPlatform SDK for login and account management. initPlatform must run
 * before startPlatform: it parses appId, appSecret and appKey from JSON, and startPlatform passes
 * them to the SDK's init along with the screen orientation and a logout listener. login starts the
 * SDK login, and LoginApiCallback turns the SDK's result code into an event string sent through
 * the stored ThirdPlatformCallback. A logout goes through the same callback as a cancelled login.
 */
package com.bridetra.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bridetra.platform.entry.DkBaseUserInfo;
import com.galdalor.ThirdPlatformCallback;
import com.galdalor.ThirdPlatformImpl;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PlatformBrideTra implements ThirdPlatformImpl {
	protected static final String TAG = "PlatformOppo";
	private ThirdPlatformCallback mCallback;
	private Activity mContext;
	private String appId;
	private String appSecret;
	private String appKey;

	@Override
	public void startPlatform(Context ctx, final ThirdPlatformCallback callback, int orient) {
		mContext = (Activity) ctx;
		mCallback = callback;

		// These values come from initPlatform; whichever keys it did not read are still null here.
		DkPlatformSettings appInfo = new DkPlatformSettings();
		
		appInfo.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);
		appInfo.setmAppid(appId);
		appInfo.setmAppkey(appKey);
		appInfo.setmApp_secret(appSecret);
		
		DkPlatform.getInstance().init(mContext, appInfo);
		// 设置屏幕类型，orient 为 1 时表示竖屏
		int _or = orient == 1 ? DkPlatformSettings.SCREEN_ORIENTATION_PORTRAIT : DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE;
		DkPlatform.getInstance().dkSetScreenOrientation(_or);
		DkPlatform.getInstance().dkSetOnUserLogoutListener(mLogoutLister);
	}

	@Override
	public void initPlatform(String params) {
    	JSONTokener jsonParser = new JSONTokener(params);  
    	JSONObject paramsObject;
		try {
			// getString throws on a missing key, so that field and every field read after it stay
			// unset.
			paramsObject = (JSONObject) jsonParser.nextValue();
			// 此时的paramsObject是一个JSONObject对象  
			appId = paramsObject.getString("appId");
			appSecret = paramsObject.getString("appSecret");
			appKey = paramsObject.getString("appKey");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onResume() {
	}

	@Override
	public void enterPlatform() {
		// Opens the SDK account screen with the Activity that startPlatform stored.
		DkPlatform.getInstance().dkAccountManager(mContext);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void finishPlatform() {
	}

	@Override
	public void login(String params) {
		
		// 登录结果在 LoginApiCallback 中处理，登录成功回调1021
		DkPlatform.getInstance().dkLogin(mContext, LoginApiCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	// 注销回调。
	DkProCallbackListener.OnUserLogoutLister mLogoutLister = new DkProCallbackListener.OnUserLogoutLister() {
		@Override
		public void onUserLogout() {
			// An SDK logout reaches the host as a cancelled login, not as a separate event.
			mCallback.onThirdPlatformCallback("{event:'login',result:'cancel'}");
		}
	};

	DkProCallbackListener.OnLoginProcessListener LoginApiCallback = new DkProCallbackListener.OnLoginProcessListener() {
		@Override
		public void onLoginProcess(int paramInt) {
	        // Each listed failure code gets its own fixed message, and any code not listed is
	        // reported as a bare failure with no message.
	        switch (paramInt)
	        {
	          case 1102:
	   		  	mCallback.onThirdPlatformCallback("{event:'login',result:'fail',message:'网络异常，请稍候重试！'}");
	            break;
	          case 1103:
	      		mCallback.onThirdPlatformCallback("{event:'login',result:'fail',message:'网络超时，请稍候重试！'}");
	            break;
	          case 1104:
		  		mCallback.onThirdPlatformCallback("{event:'login',result:'fail',message:'网络数据解析异常，请稍候重试！'}");
		        break;
	          case 1105:
	    		mCallback.onThirdPlatformCallback("{event:'login',result:'fail',message:'登录服务异常，请稍候重试！'}");
	            break;
	          case 1106:
	      		mCallback.onThirdPlatformCallback("{event:'login',result:'fail',message:'取消登录'}");
	            break;
	          case 1021:
	      		// The uid and session id are read from the SDK only on the success code.
	      		DkBaseUserInfo baseInfo = DkPlatform.getInstance().dkGetMyBaseInfo(mContext);
	      		mCallback.onThirdPlatformCallback("{event:'login',result:'success',uid:'"+baseInfo.getUid()+"',sid:'"+baseInfo.getSessionId()+"'}");
	            break;
	          default:
	        	mCallback.onThirdPlatformCallback("{event:'login',result:'fail'}");
	        }
		}
	};

	@Override
	public void update(String params) {
	}

	@Override
	public void message(String message) {
	}

}
