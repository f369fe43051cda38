/*
 * Bridges the pay center to the DkPlatform SDK: startPlatform stores the Activity and result
 * callback, and launch sends the caller's query string as an HTTP GET to the channel's pay.php. A
 * successful reply opens the DkPlatform coin charge screen, and listener reports how it closes.
 * Every other outcome reports a pay failure through the same stored callback, so startPlatform
 * must run before launch.
 */
package com.bridetra.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welteno.IPayPlugin;
import com.welteno.IPayPluginCallback;
import com.welteno.Paycenter;
import com.welteno.utils.SdkHttpListener;
import com.welteno.utils.SdkHttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPluginBrideTra implements IPayPlugin {
	protected static final String TAG = "PayPlugin360";
	private IPayPluginCallback mCallback;
	private Activity mContext;

	/**
	 * Reports the result of the DkPlatform charge screen through mCallback.
	 */
	DkProCallbackListener.OnExitChargeCenterListener listener = new DkProCallbackListener.OnExitChargeCenterListener() {
		@Override
		public void doOrderCheck(boolean arg0, String arg1) {
			// arg0 picks the message; on success arg1 is placed in it as order_id, and on failure
			// no id is sent.
			mCallback.onPaycenterCallback(arg0 ? "{event:'pay',result:'sucess',order_id:'" + arg1 + "'}"
					: "{event:'pay',result:'fail',message:''}");
		}
	};

	@Override
	public void startPlatform(Context ctx, final IPayPluginCallback callback, int orient) {
		// Throws ClassCastException if ctx is not an Activity; launch needs it for both the HTTP
		// task and the charge screen.
		mContext = (Activity) ctx;
		mCallback = callback;
	}

	@Override
	public void initPayPlugin(String params) {
    }

	@Override
	public void onResume() {
	}

	@Override
	public void onPayCenterResume() {
	}

	@Override
	public void onPayCenterPause() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void finishPlatform() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	
	@Override
	public void launch(String params) {
		
		final SdkHttpListener payListener = new SdkHttpListener() {
			
			@Override
			public void onResponse(String response) {
				if(TextUtils.isEmpty(response)){
					mCallback.onPaycenterCallback("{event:'pay',result:'fail',message:''}");
					return;
				}
				String status = null;
				String order_id = "";
				double _price = 0;
				String _title = "";
				
				// Missing fields keep the opt defaults: an empty string for text and NaN for
				// price, while a malformed body leaves status null.
				try {
					JSONObject jsonObj = new JSONObject(response);
					status = jsonObj.optString("result");
					order_id = jsonObj.optString("order_id");
					_price = jsonObj.optDouble("price");
					_title = jsonObj.optString("title");
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            // Only result "1" with a price above zero opens the charge screen, e.g. 6.9
	            // becomes 6 after the int cast; NaN or 0 reports failure.
	            if("1".equals(status) && _price>0){
	            	DkPlatform.getInstance().dkUniPayForCoin(mContext, 10, _title.replace(" ", ""), order_id, (int)_price, "none", listener);
	            }else{
	            	mCallback.onPaycenterCallback("{event:'pay',result:'fail',message:''}");
	            }
			}
			
			@Override
			public void onFail(int code) {
				mCallback.onPaycenterCallback("{event:'pay',result:'fail',message:''}");
			}

			@Override
			public void onCancelled() {
				mCallback.onPaycenterCallback("{event:'pay',result:'fail',message:''}");
			}
		};
		
		// params is appended unchanged after '?', so it must already be URL-encoded and must not
		// start with its own '?'.
		String url = String.format("%s%s?%s", Paycenter.KEY_URL, "/channels/bridetra/pay.php", params);
		SdkHttpTask http = new SdkHttpTask(mContext);
		http.doGet(payListener, url);
	}


	@Override
	public int getNativeSupportBitPos() {
		return 42;
	}

	@Override
	public String getChannelId() {
		return "BRIDETRA_NATIVE";
	}

}
