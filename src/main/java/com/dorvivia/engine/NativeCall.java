/*
 * Native side of the game's JavaScript bridge. There are two entry paths. The no-argument methods
 * are called by reflection from IfreeWebViewClient for "js-call:" URLs and read their argument
 * from the shared params field. An anonymous object registered as "droid" is called directly by
 * page scripts; several of its methods set params and then delegate. Results return to the page by
 * loading "javascript:" URLs. Platform access goes through NativeCallImpl, and getContext is cast
 * to DroidGame or Activity in several methods, so it must return the game activity. The bridge
 * also schedules and cancels AlarmManager broadcasts handled by MessageBroadcastReceiver.
 */
package com.dorvivia.engine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorvivia.util.LogTrack;
import com.dorvivia.util.config;
import com.welteno.Paycenter;
import com.galdalor.ThirdPlatform;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;

public class NativeCall {
	public static final String LOG_TAG = "NativeCall";

	/**
	 * The payment fields are written by the bridge's setPayment overloads and by the setters near
	 * the end of the class.
	 */
	protected String payment_user = "";
	protected String payment_gross = "";
	protected String payment_refercode = "";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_LNG = "lng";
	public static final String KEY_CHANNEL_ID = "channel_id";
	public static final String KEY_PRICE_ID = "price_id";
	public static final String KEY_PRODUCT_ID = "product_id";
	public static final String KEY_IAP = "iap";
	protected String payment_channel = "paypal";

	/**
	 * A single shared argument slot: every call overwrites it, so it must be set just before the
	 * method that reads it.
	 */
	protected String params = null;
	protected String currentUser = "";
	// ******************************当前webview页面*********************************
	public String currentView = "";

	protected NativeCallImpl mNativeCallImpl;

	public NativeCall(NativeCallImpl nativeCallImpl) {
		this.mNativeCallImpl = nativeCallImpl;
	}

	/**
	 * 生成签名
	 */
	public void makesign() {
		WebView pview = mNativeCallImpl.getWebView();
		if (params != null && pview != null) {
			// Expected format: "func&account[&password[&referer[&email]]]". For example,
			// "cb&bob&pw" hashes "udid,bob,pw,,,<suffix>" and runs cb('<md5>'); note that email
			// comes before referer in the hashed text. Null params, or fewer than two fields, show
			// the invalid-parameter message.
			String[] paramarray = params.split("&");
			if (paramarray.length >= 2) {
				String funcname = paramarray[0];
				String account = paramarray[1];
				String password = "";
				if (paramarray.length > 2) {
					password = paramarray[2];
				}
				String referer = "";
				if (paramarray.length > 3) {
					referer = paramarray[3];
				}
				String email = "";
				if (paramarray.length > 4) {
					email = paramarray[4];
				}
				String deviceUDID = Utils.getDeviceId(mNativeCallImpl.getContext());
				String authTxt = deviceUDID + "," + account + "," + password + "," + email + "," + referer + ",SIGN_KEY_PLACEHOLDER";
				String sign = Utils.md5(authTxt);
				String script = funcname + "('" + sign + "');";
				pview.loadUrl("javascript:" + script);
				return;
			}
		}
		if (pview != null) {
			pview.loadUrl("javascript:showInfo('" + mNativeCallImpl.getContext().getString(R.string.com_dorvivia_engine_invalid_parameter) + "');");
		}
	}

	/**
	 * 检查游戏资源是否需要更新，参数为要更新到的版本号
	 */
	public void updateStage() {
		// params must be an integer stage number; a non-numeric value throws NumberFormatException
		// out of this method.
		int needUpdateStage = Integer.parseInt(params);
		boolean needUpdate = Utils.checkStage(needUpdateStage);
		if (needUpdate) {
			boolean isUpdating = ((DroidGame) mNativeCallImpl.getContext()).getUpdateState();
			// Polls every 200 ms until the activity reports that no update is running, blocking
			// the calling thread, and then asks the controller to start the update.
			while (isUpdating) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				isUpdating = ((DroidGame) mNativeCallImpl.getContext()).getUpdateState();
			}
			ViewController controller = ((DroidGame) mNativeCallImpl.getContext()).getControllor();
			Message message = new Message();
			message.what = ViewController.STATE_UPDATE_NEWTHREAD;
			controller.sendMessage(message);
		}
	}

	/**
	 * 打开单独页面
	 */
	public void url() {
		// Alias for brow(), which uses params as the page URL.
		brow();
	}

	/**
	 * 打开单独页面，参数为页面URL
	 */
	public void brow() {
		Intent intent = new Intent(mNativeCallImpl.getContext(), BrowActivity.class);
		intent.putExtra("PARAMS", params);
		intent.putExtra("LANGUAGE", config.LANGUAGE);
		intent.putExtra("PRODUCT", config.PRODUCT);
		mNativeCallImpl.getContext().startActivity(intent);
	}

	/**
	 * 打开单独页面
	 * 
	 * @param url
	 *            页面URL
	 */
	public void brow(String url) {
		Intent intent = new Intent(mNativeCallImpl.getContext(), BrowActivity.class);
		intent.putExtra("PARAMS", url);
		intent.putExtra("LANGUAGE", config.LANGUAGE);
		intent.putExtra("PRODUCT", config.PRODUCT);
		mNativeCallImpl.getContext().startActivity(intent);
	}

	public void link() {
		Toast.makeText(mNativeCallImpl.getContext(), "NOT Supported in Current Version", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 跳转APP review页面
	 */
	public void showReview() {
		// Opens the app's store listing through the market: scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mNativeCallImpl.getContext().getPackageName()));
		mNativeCallImpl.getContext().startActivity(intent);
	}

	/**
	 * 用系统浏览器打开参数中的URL
	 */
	public void openBrower() {
		// Does nothing when params is null or empty.
		if (!TextUtils.isEmpty(params)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params));
			mNativeCallImpl.getContext().startActivity(intent);
		}
	}

	/**
	 * 打开联系人选择页面
	 */
	public void address() {
		// The chosen contact comes back to the activity's onActivityResult with
		// CONTACT_ACTIVITY_REQUESTCODE.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		((Activity) mNativeCallImpl.getContext()).startActivityForResult(intent, DroidGame.CONTACT_ACTIVITY_REQUESTCODE);
	}

	public void openfeint() {
	}

	/**
	 * 直接转至检查更新页面
	 */
	public void sysupdate() {
		// Unlike updateStage, this skips the stage check and always requests the update.
		ViewController controller = ((DroidGame) mNativeCallImpl.getContext()).getControllor();
		Message message = new Message();
		message.what = ViewController.STATE_UPDATE_NEWTHREAD;
		controller.sendMessage(message);
	}

	public void resetbadge() {
	}

	/**
	 * Mutes or unmutes only the music stream.
	 */
	public void setMute(boolean isMute) {
		AudioManager mAudioManager = (AudioManager) mNativeCallImpl.getContext().getSystemService(Context.AUDIO_SERVICE);
		if (isMute) {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		} else {
			mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	}

	public void initpaycenter() {
		if (config.ENABLE_PAYCENTER) {
			// params is a list of key=value pairs joined by "&". For example,
			// "user_id=7&user_name=ann" gives uid 7 and uname ann, with lng left at
			// config.LANGUAGE. A pair is matched with contains and its key is removed with
			// replace.
			String[] paramArray = params.split("&");
			if (paramArray.length > 0) {
				String _lng = config.LANGUAGE;
				String _uid = "";
				String _uname = "";
				for (String p : paramArray) {
					if (p.contains(KEY_USER_ID + "=")) {
						_uid = p.replace(KEY_USER_ID + "=", "");
					} else if (p.contains(KEY_USER_NAME + "=")) {
						_uname = p.replace(KEY_USER_NAME + "=", "");
					} else if (p.contains(KEY_LNG + "=")) {
						_lng = p.replace(KEY_LNG + "=", "");
					}
				}
				// Init runs only when the product, uid, name and language are all non-empty;
				// otherwise the page shows an error.
				if (!TextUtils.isEmpty(config.PRODUCT) && !TextUtils.isEmpty(_uid) && !TextUtils.isEmpty(_uname) && !TextUtils.isEmpty(_lng)) {
					Paycenter.getInstance(mNativeCallImpl.getContext()).init((DroidGame) mNativeCallImpl.getContext(), config.PRODUCT, _uid,
							_uname, _lng, Utils.getSyscode(mNativeCallImpl.getContext()));

				} else {
					((DroidGame) mNativeCallImpl.getContext()).runJSOnMainThread("javascript:showInfo(' error: null params ');");
				}
			}
		} else {
			Log.i(LOG_TAG, "paycenter NOT Supported in Current Version");
			mNativeCallImpl.hideLoading();
		}
	}

	public void paycenter() {
		if (config.ENABLE_PAYCENTER) {
			// Passes params through to the Paycenter UI unchanged.
			Paycenter.getInstance(mNativeCallImpl.getContext()).show(mNativeCallImpl.getContext(), 4, params);
		} else {
			Toast.makeText(mNativeCallImpl.getContext().getApplicationContext(), "NOT Supported in Current Version", Toast.LENGTH_SHORT).show();
			mNativeCallImpl.hideLoading();
		}
	}

	public void applyThirdPlatformAPI() {
		try {
			// Expects JSON shaped like {"api": name, "param": value}. The param value replaces
			// params here and on ThirdPlatform, and the ThirdPlatform method named by api is then
			// invoked by reflection. Errors are printed and swallowed.
			JSONTokener jsonParser = new JSONTokener(params);
			JSONObject paramsObject = (JSONObject) jsonParser.nextValue();
			String api = paramsObject.getString("api");
			params = paramsObject.getString("param");
			mNativeCallImpl.getThirdPlatform().params = params;
			Utils.invokeParentOrSubclassMethod(mNativeCallImpl.getThirdPlatform(), api, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void actionTrack() {
		LogTrack.trackAction(params, null, null);
	}

	/**
	 * 给webview注册javascript方法
	 * 
	 * @param wv
	 *            对应的webview
	 */
	public void registerJavascriptObject(WebView wv) {
		// Page scripts reach these methods as window.droid.
		wv.addJavascriptInterface(new Object() {
			public void setPayment(String user, String price, String refercode, String channel) {
				payment_user = user;
				payment_gross = price;
				payment_refercode = refercode;
				payment_channel = channel;
			}

			public void setPayment(String user, String price, String refercode) {
				payment_user = user;
				payment_gross = price;
				payment_refercode = refercode;
			}

			public void setCurrentView(String view) {
				currentView = view;
			}

			public void exit() {
				mNativeCallImpl.exitGame();
			}

			public void setUser(String s) {
				currentUser = s;
			}

			public String getClientCode() {
				return "qq";
			}

			public boolean isAssetsCopied() {
				return true;
			}

			public void setMute(boolean isMute) {
				NativeCall.this.setMute(isMute);
			}

			public void initpaycenter(String returnParameter) {
				params = returnParameter;
				NativeCall.this.initpaycenter();
			}

			public void paycenter() {
				NativeCall.this.paycenter();
			}

			public void applyThirdPlatformAPI(String returnParameter) {
				params = returnParameter;
				NativeCall.this.applyThirdPlatformAPI();
			}

			// Three cases: boot.js is built from config, sub.html is read raw from the update
			// folder, and any other file inside ROOT_UPDATE is Base64-decoded and passed through
			// Security.init. It returns null for paths outside the folder and on failure; failures
			// also show a message on the page.
			public String nativeLoadFile(String file) {
				String s = null;
				if (file.equals("data/boot.js")) {
					s = "window._l='" + config.LANGUAGE + "';window._p='" + config.PRODUCT + "';";
				} else if (file.equals("sub.html")) {
					s = Utils.readFileData(config.ROOT_UPDATE + "/" + file);
				} else {
					byte[] data;
					byte[] js_data = null;
					try {
						// Comparing canonical paths rejects names such as "../x" that resolve
						// outside the update folder.
						if (isInsideFolder(config.ROOT_UPDATE, file)) {
							data = Base64.decode(Utils.readFileData(config.ROOT_UPDATE + "/" + file), Base64.DEFAULT);
							js_data = Security.init(data);
						}
					} catch (Exception e) {
						((DroidGame) mNativeCallImpl.getContext()).runJSOnMainThread("javascript:showInfo(' load file " + file + "failed. ');");
					}
					if (js_data != null) {
						s = new String(js_data);
					}
				}
				return s;
			}

			// The numeric overloads turn their arguments into strings and reuse the string
			// versions.
			public void putMessage(long mill, int type, String message) {
				putMessage(mill + "", type + "", message);
			}

			public void putMessageWithUTC(long triggerAtTime, int type, String message) {
				putMessageWithUTC(triggerAtTime + "", type + "", message);
			}

			public void cancelMessage(int typeS) {
				cancelMessage(typeS + "");
			}

			public void putMessage(String mill, String type, String message) {
				// mill is a delay in milliseconds, and "0" becomes "1". The title is left empty,
				// so the receiver uses the app name. No dialog is shown; sound and vibration are
				// on.
				putMessage("0".equals(mill) ? "1" : mill, type, "", message, false, true, true, false);
			}

			public void putMessageWithUTC(String triggerAtTime, String type, String message) {
				// triggerAtTime is an absolute wall-clock time in milliseconds; "0" means now.
				putMessage("0".equals(triggerAtTime) ? System.currentTimeMillis() + "" : triggerAtTime, type, "", message, false, true, true, true);
			}

			public void cancelMessage(String typeS) {
				long type;
				try {
					type = Long.parseLong(typeS);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				Intent intent = new Intent(mNativeCallImpl.getContext(), MessageBroadcastReceiver.class);
				// The action must match the one putMessage used, so the PendingIntent matches and
				// the alarm for that type is cancelled. Intent matching ignores extras.
				intent.setAction(mNativeCallImpl.getContext().getPackageName() + type);
				PendingIntent pendIntent = PendingIntent.getBroadcast(mNativeCallImpl.getContext(), 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmMgr = (AlarmManager) mNativeCallImpl.getContext().getSystemService(Context.ALARM_SERVICE);
				alarmMgr.cancel(pendIntent);
			}

			public void putMessage(String timeS, String typeS, String title, String message, boolean show_dialog, boolean voice, boolean vibrate,
					boolean utc) {
				long time;
				long type;
				try {
					time = Long.parseLong(timeS);
					type = Long.parseLong(typeS);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				Intent intent = new Intent(mNativeCallImpl.getContext(), MessageBroadcastReceiver.class);
				// The action carries the type, which the receiver parses back into the
				// notification id. Scheduling the same type again reuses request code 0 with
				// FLAG_UPDATE_CURRENT, so it replaces the earlier alarm.
				intent.setAction(mNativeCallImpl.getContext().getPackageName() + type);
				intent.putExtra(MessageBroadcastReceiver.EXTRA_ACTION, MessageBroadcastReceiver.ACTION_DEFALUT);
				intent.putExtra(MessageBroadcastReceiver.EXTRA_TITLE, title);
				intent.putExtra(MessageBroadcastReceiver.EXTRA_MSG, message);
				intent.putExtra(MessageBroadcastReceiver.EXTRA_SHOW_DIALOG, show_dialog);
				intent.putExtra(MessageBroadcastReceiver.EXTRA_VOICE, voice);
				intent.putExtra(MessageBroadcastReceiver.EXTRA_VIBRATE, vibrate);
				int requestCode = 0;
				PendingIntent pendIntent = PendingIntent.getBroadcast(mNativeCallImpl.getContext(), requestCode, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmMgr = (AlarmManager) mNativeCallImpl.getContext().getSystemService(Context.ALARM_SERVICE);
				if (utc) {
					alarmMgr.set(AlarmManager.RTC_WAKEUP, time, pendIntent);
				} else {
					// A relative time is added to now. For example, 60000 fires one minute later.
					alarmMgr.set(AlarmManager.RTC_WAKEUP, time + System.currentTimeMillis(), pendIntent);
				}
			}
		}, "droid");
	}

	/**
	 * Adds a trailing separator to the canonical base, so base "/u" does not accept "/u2/x". An
	 * IOException counts as outside the folder.
	 */
	private static boolean isInsideFolder(String base, String file) {
		try {
			String basePath = new File(base + "/").getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			String path = new File(base + "/" + file).getCanonicalPath();
			return path.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Implemented by the hosting activity. It supplies the WebView, the payment and third-platform
	 * objects, the exit and loading-indicator actions, and the context.
	 */
	public interface NativeCallImpl {
		public WebView getWebView();

		public Paycenter getPaycenter();

		public ThirdPlatform getThirdPlatform();

		public void exitGame();

		public void hideLoading();

		/** @return the activity */
		public Context getContext();
	}

	/**
	 * @param params
	 *            the params to set
	 */
	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * @param currentUser
	 *            the payment_user to set
	 */
	public void setUser(String currentUser) {
		// Writes payment_user; the bridge's setUser writes currentUser instead.
		this.payment_user = currentUser;
	}

	public void hideInput() {
		mNativeCallImpl.getWebView().loadUrl("javascript:");
	}

	/**
	 * @param paymentRefercode
	 *            the payment_refercode to set
	 */
	public void setRefercode(String paymentRefercode) {
		this.payment_refercode = paymentRefercode;
	}

	/**
	 * @param paymentChannel
	 *            the payment_channel to set
	 */
	public void setChannel(String paymentChannel) {
		this.payment_channel = paymentChannel;
	}
}
