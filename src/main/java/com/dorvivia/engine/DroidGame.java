/*
 * Runs the game as a Cordova DroidGap activity whose web view loads a local HTML entry page,
 * optionally layered over an Ejecta GL surface. onCreate fixes the orientation and window flags,
 * then initGameActivity measures the screen, builds logging, the native-call bridge, the payment
 * and third-platform objects, and hands off to the ViewController handler. The web view is built
 * later by initWebView and put on screen by startGame. Callbacks from the payment centre, the
 * third platform, child activities and the update checker become JavaScript calls run on the UI
 * thread. A nested receiver tracks screen lock so that resuming does not unpause a locked game.
 */
package com.dorvivia.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorvivia.util.LogTrack;
import com.dorvivia.util.config;
import com.impactjs.ejecta.EjectaGLSurfaceView;
import com.impactjs.ejecta.EjectaRenderer;
import com.welteno.IPayPluginCallback;
import com.welteno.Paycenter;
import com.galdalor.ThirdPlatform;
import com.galdalor.ThirdPlatformCallback;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.DroidGap;
import org.json.JSONException;
import org.json.JSONObject;

public class DroidGame extends DroidGap implements NativeCall.NativeCallImpl,
		Update.UpdateCallback, ThirdPlatformCallback, IPayPluginCallback {
	/**
	 * Result codes checked in onActivityResult for PAYMENT_ACTIVITY_REQUESTCODE; the request codes
	 * below select which branch of onActivityResult handles a returned activity.
	 */
	public final static int PAYMENT_FAILED_RESULTCODE = 0x01;
	public final static int PAYMENT_SECCESS_RESULTCODE = 0x02;
	public final static int PAYMENT_MESSAGE_RESULTCODE = 0x03;
	public final static int CONTACT_ACTIVITY_REQUESTCODE = 0x03;
	public final static int PAYMENT_ACTIVITY_REQUESTCODE = 0x04;
	public final static int SPLASH_ACTIVITY_REQUESTCODE = 0x05;
	public final static int VIDEO_PALY_RESULTCODE = 0x0b;
	public static final int krPayMentrequest = 1012;

	/**
	 * Shown by the page through displayVerInfo; updateInfoVer keeps the part before the first
	 * hyphen and replaces the suffix with localVer, or with oldVersion when localVer is 0.
	 */
	public static String verInfo = "20130301-0";
	static String oldVersion = "0";
	
	static int localVer = 0;
	static int serverVer = 0;
	static String serverURL = "";
	static StringBuffer versionInfo = new StringBuffer();
	/**
	 * isUpdateing is set true by onUpdateStart and false by onUpdateFinish, and is read through
	 * getUpdateState.
	 */
	public static boolean finishInitWebView = false;
	public static boolean isUpdateing = false;

	public static final String LOG_TAG = "GameActivity";

	static {
        try {
         	System.loadLibrary("JavaScriptCore");
			System.loadLibrary("ejecta");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Filled by initSize from the display metrics; ejectaWidth and ejectaHeight start equal to the
	 * screen size and are shrunk to the base aspect ratio when config.ENABLE_RE_BASE is set.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int ejectaWidth;
	public static int ejectaHeight;
	public EjectaGLSurfaceView EjectaView;

	protected Context mContext;
	
	/**
	 * Logical design size, 480x320 in landscape or 320x480 in portrait; mWebviewScale is the
	 * largest factor that fits it inside the screen.
	 */
	private float baseWidth;
	private float baseHeight;
	float mWebviewScale = 1.0f;
	int mProgres = 0;
	/**
	 * Receives the delayed STATE_LOGO_ISP message posted by initGameActivity and is returned by
	 * getControllor.
	 */
	public ViewController handlerFlash;
	
	public ThirdPlatform mThirdPlatform;
	public Paycenter mPaycenter;
	public Update mUpdate;
	public NativeCall mNativeCall;
	
	/**
	 * 系统创建对象，这个方法用于你在它里面初始化操作。如果你要为控件注册监听事件，这里做是最好不过了，但是需要访问到Activity
	 * 对象时，要使用this.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation is set before initGameActivity runs, because initSize and both startPlatform
		// calls read getRequestedOrientation(); sensor landscape needs Gingerbread or later, so
		// older devices get fixed landscape.
		if (config.ENABLE_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// 设置横竖屏兼容
			setRequestedOrientation(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before any content view is set, and setContentView is
		// first called later, in initGameActivity.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		if (config.ENABLE_FULLSCREEN) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		// Update gets this activity as its UpdateCallback, so onUpdateStart and onUpdateFinish
		// drive isUpdateing.
		mUpdate = new Update(this, this);
		handlerFlash = new ViewController(this);
		initGameActivity();
		mScreenActionReceiver.registerScreenActionReceiver(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		LogTrack.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogTrack.onResume();
		// Reapplies the default scale each time the activity returns, but only once a web view
		// exists.
		WebView wv = getWebView();
		if (wv != null) {
			scaleWebview(wv);
		}
		if (mThirdPlatform != null) {
			mThirdPlatform.onResume();
		}
		if (mPaycenter != null) {
			mPaycenter.onResume();
		}
		// Clears every notification this app has posted when it comes back to the foreground.
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		// isResume lets the receiver call resume() on USER_PRESENT only while in the foreground;
		// if the screen is still marked locked, pause() runs right after resuming, so the game
		// stays paused until the unlock broadcast arrives.
		mScreenActionReceiver.isResume = true;
		if(mScreenActionReceiver.isScreenLocked) {
			pause();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogTrack.onPause();
		if (mThirdPlatform != null) {
			mThirdPlatform.onPause();
		}
		if (mPaycenter != null) {
			mPaycenter.onPause();
		}
		mScreenActionReceiver.isResume = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		LogTrack.onStop();
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before super.onDestroy; unregistering also calls
		// mNativeCall.setMute(true).
		mScreenActionReceiver.unRegisterScreenActionReceiver(this);
		super.onDestroy();
		if (mThirdPlatform != null) {
			mThirdPlatform.finishPlatform();
		}
		if (mPaycenter != null) {
			mPaycenter.finishPlatform();
		}

		if (EjectaView != null) {
			EjectaView.onDestroy();
		}
	}

	@Override
	protected void loadConfiguration() {
		super.loadConfiguration();
		// When config.loadConfig reports failure, exitGame ends the process instead of continuing
		// with a partial configuration.
		if (!config.loadConfig(this))
			exitGame();
	}

	private void initSize() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		ejectaWidth = screenWidth = metric.widthPixels;
		ejectaHeight = screenHeight = metric.heightPixels;
		// Example: a 1280x720 landscape screen gives min(1280/480, 720/320) = min(2.67, 2.25) =
		// 2.25, and with ENABLE_RE_BASE the Ejecta view becomes 1080x720, centred by
		// addEjectaView.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			baseWidth = 480f;
			baseHeight = 320f;
		} else {
			baseWidth = 320f;
			baseHeight = 480f;
		}
		mWebviewScale = Math.min(screenWidth / baseWidth, screenHeight
				/ baseHeight);
		if(config.ENABLE_RE_BASE){
			ejectaHeight = (int) (baseHeight * mWebviewScale);
			ejectaWidth = (int) (baseWidth * mWebviewScale);
		}
	}

	public void initContext() {
		mContext = this;
	}

	public void initNativeCall() {
		mNativeCall = new NativeCall(this);
	}

	public void initThirdPlatform() {
		mThirdPlatform = new ThirdPlatform(mContext);
		// Passing this activity as ThirdPlatformCallback routes later platform events into
		// onThirdPlatformCallback.
		mThirdPlatform.startPlatform(mContext, this,
				getRequestedOrientation());
	}

	private void initLogSystem() {
		LogTrack.getInstance(this);
		LogTrack.startLogTrack();
	}

	public void initPaycenter() {
		// The payment centre is a shared instance; this activity becomes its IPayPluginCallback,
		// so results arrive in onPaycenterCallback.
		mPaycenter = Paycenter.getInstance(mContext);
		mPaycenter.startPlatform(mContext, this,
				getRequestedOrientation());
	}

	public NativeCall getNativeCall() {
		return mNativeCall;
	}

	/**
	 * Order matters here. initSize sets the scale used later by initWebView, and initContext must
	 * run before the paycenter and third platform, which both take mContext. The web view itself
	 * is created later, not here.
	 */
	public void initGameActivity() {
		// The splash layout supplies frameLayout1, which addEjectaView and startGame later fill.
		setContentView(R.layout.com_dorvivia_engine_splash);
		initSize();
		initContext();
		initLogSystem();
		initNativeCall();
		initPaycenter();
		initThirdPlatform();
		Utils.initSharedPreferences(mContext);
		// Message.obtain makes handlerFlash the target, so the handler gets STATE_LOGO_ISP 100 ms
		// after setup finishes.
		Message message = Message.obtain(handlerFlash, ViewController.STATE_LOGO_ISP);
		handlerFlash.sendMessageDelayed(message, 100);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Reports every key-up as unhandled.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key on ACTION_DOWN is diverted to ingameReturnKey; every other key goes to
		// DroidGap.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return ingameReturnKey();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Chooses the back-key action by page title and mNativeCall.currentView. It returns true (key
	 * consumed) when there is no web view or a branch matched, and false only when nothing
	 * matched. Exit prompts appear only when mThirdPlatform.onExitGame() returns false.
	 */
	public boolean ingameReturnKey() {
		boolean consumed = true;
		WebView v = getWebView();
		if (v != null) {
			String pagetitle = v.getTitle();
			if (pagetitle != null && pagetitle.equalsIgnoreCase("login")) {//登陆界面的退出键处理
				if (!mThirdPlatform.onExitGame())
					exitGame();
			} else if (mNativeCall.currentView != null && mNativeCall.currentView.equals("f_city.html")){
				if (config.DEBUG) {
					Toast.makeText(getApplicationContext(), "这是测试环境", Toast.LENGTH_LONG).show();
				}
				if (!mThirdPlatform.onExitGame()) {
					// The page's showYesNo asks for confirmation and calls droid.exit() on yes;
					// dialog() may also offer the home-screen shortcut, at most once.
					v.loadUrl("javascript:showYesNo('"
							+ getString(R.string.com_dorvivia_engine_sure_to_exit_game)
							+ "',function(){droid.exit();});");
					dialog();
				}
			} else if (TextUtils.isEmpty(mNativeCall.currentView) 
					&& (pagetitle != null 
					&& (pagetitle.equalsIgnoreCase("avalon")||pagetitle.equalsIgnoreCase("main")))) {
				if (!mThirdPlatform.onExitGame()) {
					v.loadUrl("javascript:showYesNo(LNG.CONFIRM_EXIT,function(){droid.exit();});");
					dialog();
				}
			} else if (pagetitle != null && pagetitle.equalsIgnoreCase("Emross")) {
				// On this page the back key returns to the city view instead of offering to exit.
				v.loadUrl("javascript:showCity();");
			} else {
				consumed = false;
			}
		}
		return consumed;
	}

	public void initWebView() {
		if (config.ENABLE_EJECTA) {
			// The Ejecta view is added first, at index 0, so it lies beneath the web content that
			// startGame adds later.
			addEjectaView();
		}
		final WebView wv = new WebView(mContext);
		WebSettings ws = wv.getSettings();
		if (config.DEBUG) {
			ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		//通讯对象
		mNativeCall.registerJavascriptObject(wv);
		wv.requestFocusFromTouch();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int web_scale;
		int orient = getRequestedOrientation();
		// setInitialScale takes a percentage: a scale of 2.25 gives 225, or 216 when Build.PRODUCT
		// is "blaze" in landscape, matching the 0.96 factor in scaleWebview.
		if (Build.PRODUCT.equals("blaze")
				&& orient != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			web_scale = (int) (mWebviewScale * 96f);
		} else {
			web_scale = (int) (mWebviewScale * 100f);
		}
		wv.setInitialScale(web_scale);
		// Returning true consumes long presses, so the web view's default long-press handling
		// never runs.
		wv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		// Every focus change, gained or lost, rewrites the default scale, since it is held inside
		// the web view's private state.
		wv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				scaleWebview(wv);
			}

		});
		// Content loading starts before the portrait margin is applied.
		loadWebView(wv);
		updateWebViewLayout(wv, metric, mWebviewScale, baseWidth, baseHeight,
				orient);
	}

	/**
	 * Tries four reflective routes to a private mDefaultScale field, each inside the catch of the
	 * one before, and stops at the first that succeeds; a failure only prints a stack trace. The
	 * value is mWebviewScale, or 96% of it when Build.PRODUCT is "blaze".
	 */
	private void scaleWebview(WebView wv) {
		try {
			Field defaultScale = WebView.class
					.getDeclaredField("mDefaultScale");
			defaultScale.setAccessible(true);
			if (Build.PRODUCT.equals("blaze"))
				defaultScale.setFloat(wv, mWebviewScale * 0.96f);
			else
				defaultScale.setFloat(wv, mWebviewScale);
		} catch (Exception e1) {
			e1.printStackTrace();
			Field defaultZoom;
			Field defaultScale;
			try {
				// Second route: mDefaultScale on the object held in WebView's mZoomManager field.
				defaultZoom = WebView.class
						.getDeclaredField("mZoomManager");
				defaultZoom.setAccessible(true);
				defaultScale = defaultZoom.getType().getDeclaredField(
						"mDefaultScale");
				defaultScale.setAccessible(true);
				if (Build.PRODUCT.equals("blaze"))
					defaultScale.setFloat(defaultZoom.get(wv),
							mWebviewScale * 0.96f);
				else
					defaultScale.setFloat(defaultZoom.get(wv), mWebviewScale);
			} catch (Exception e2) {
				e2.printStackTrace();
				try {
					Field provider = WebView.class
							.getDeclaredField("mProvider");
					provider.setAccessible(true);
					Class<?> webviewclassic = Class
							.forName("android.webkit.WebViewClassic");
					Object obj = provider.getType().cast(webviewclassic);
					defaultZoom = obj.getClass().getDeclaredField("mZoomManager");
					defaultZoom.setAccessible(true);
					defaultScale = defaultZoom.getType().getDeclaredField(
							"mDefaultScale");
					defaultScale.setAccessible(true);
					if (Build.PRODUCT.equals("blaze"))
						defaultScale.setFloat(defaultZoom.get(wv),
								mWebviewScale * 0.96f);
					else
						defaultScale.setFloat(defaultZoom.get(wv),
								mWebviewScale);
				} catch (Exception e3) {
					e3.printStackTrace();
					try {
						// Last route: WebView's mProvider object, then its mZoomManager, then
						// mDefaultScale, each found on the runtime class of the value read.
						Field provider = WebView.class
								.getDeclaredField("mProvider");
						provider.setAccessible(true);
						Object obj = provider.get(wv);
						Field zoomManager = obj.getClass()
								.getDeclaredField("mZoomManager");
						zoomManager.setAccessible(true);
						obj = zoomManager.get(obj);
						defaultScale = obj.getClass().getDeclaredField(
								"mDefaultScale");
						defaultScale.setAccessible(true);

						if (Build.PRODUCT.equals("blaze"))
							defaultScale.setFloat(obj, mWebviewScale * 0.96f);
						else
							defaultScale.setFloat(obj, mWebviewScale);
					} catch (Exception e4) {
						e4.printStackTrace();
					}
				}
			}
		}
	}

	//页面加载
	public void loadWebView(WebView wv) {
		// init attaches the given web view, client and chrome client to the DroidGap host before
		// any URL is loaded.
		init(wv, new IfreeWebViewClient(this), new CordovaChromeClient(
				mContext));
		String uid = Utils.getDeviceId(this);
		// Defines window._l and a global syscode, and calls displayVerInfo only if the page
		// defines it; the verInfo used here is its value before updateInfoVer runs on the next
		// statement.
		wv.loadUrl("javascript:window._l='" + config.LANGUAGE
				+ "'; var syscode = '" + uid
				+ "';if(typeof displayVerInfo === 'function')displayVerInfo('"
				+ verInfo + "');");
		updateInfoVer();
		// The entry page is a local file whose path is config.ROOT_UPDATE, then config.MAIN_INDEX,
		// then ".html".
		loadUrl("file://" + config.ROOT_UPDATE + config.MAIN_INDEX + ".html");// 重要程序入口,加载项目web页面
	}

	//启动
	public void startGame() {
		FrameLayout main = (FrameLayout) findViewById(R.id.com_dorvivia_engine_frameLayout1);
		if (main != null) {
			if (config.ENABLE_EJECTA) {
				// With Ejecta, child 0 (the GL view from addEjectaView) is kept and the splash
				// children are removed; transparent backgrounds let the GL layer show through the
				// web content.
				main.removeViews(1, main.getChildCount() - 1);
				root.setBackgroundColor(Color.TRANSPARENT);
				appView.setBackgroundColor(Color.TRANSPARENT);
			} else {
				main.removeAllViews();
				appView.setBackgroundColor(Color.parseColor("#FF000000"));
			}
		}
		// root is the DroidGap container that holds appView, so after this call getWebView stops
		// returning null.
		main.addView(root);
	}

	public void updateWebViewLayout(WebView wv, DisplayMetrics metric,
			float scale, float width, float height, int orient) {
		// Only portrait is adjusted. Example: heightPixels 800, height 480 and scale 1.5 give (800
		// - 720) / 2 = 40, so a 40-pixel margin is set when ENABLE_INCESSANTLY is on. Landscape
		// keeps the layout as it is.
		if (orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			int h = (int) ((metric.heightPixels - height * scale) / 2.0f);
			if (h > 0 && config.ENABLE_INCESSANTLY) {
				setRootViewMargin(h);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void videoReady() {
	}

	public void videoError(int statusCode) {
	}

	public void videoComplete() {

	}

	//更新版本信息
	public static void updateInfoVer() {
		// Example: localVer 5 turns a verInfo of "X-0" into "X-5"; localVer 0 gives "X-" followed
		// by oldVersion.
		String newVersion = "" + localVer;
		String vInfo[] = verInfo.split("-");
		if (newVersion == null || vInfo == null) {
			verInfo = "20130301-0";
		} else {
			if (newVersion.equals("0")) {
				verInfo = vInfo[0] + "-" + oldVersion;
			} else {
				verInfo = vInfo[0] + "-" + newVersion;
			}
		}
	}

	protected void checkAndUpdate() {
		// update() runs on the calling thread; only when it returns true is the restart prompt
		// posted to the UI thread, and it is skipped on the login page. updateInfoVer runs in
		// either case.
		if (mUpdate.update()) {//检测资源是否有更新
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebView wv = getWebView();
					if (wv != null) {
						String pagetitle = wv.getTitle();
						if (pagetitle != null
								&& pagetitle.equalsIgnoreCase("login")) {
						} else {
							dialogRestart();
						}
					}
				}
			});//runOnUiThread
		}
		updateInfoVer();
	}

	public boolean getUpdateState() {
		return isUpdateing;
	}

	public ViewController getControllor() {
		return handlerFlash;
	}

	// 转义后可放入单引号的JavaScript字符串
	private static String escapeJs(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The payment centre and third platform see every result first, whatever the request code.
		if (mPaycenter != null) {
			mPaycenter.onActivityResult(requestCode, resultCode, data);
		}
		if (mThirdPlatform != null) {
			mThirdPlatform.onActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == CONTACT_ACTIVITY_REQUESTCODE) {// 读取联系人信息
			switch (resultCode) {
			case Activity.RESULT_OK:
				try {

					Uri result = data.getData();
					// Each row of the picked contact is read; the email cursor is queried per
					// contact and closed at the end of each pass.
					Cursor cursor = managedQuery(result, null, null, null, null);
					while (cursor != null && cursor.moveToNext()) {
						String contactId = cursor.getString(cursor
								.getColumnIndex(ContactsContract.Contacts._ID));
						String name = cursor.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
						Cursor emails = getContentResolver()
								.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
										null,
										ContactsContract.CommonDataKinds.Email.CONTACT_ID
												+ " = " + contactId, null, null);
						// When mNativeCall.params is "sms", phone numbers are sent; any other
						// value sends email addresses.
						if ("sms".equals(mNativeCall.params)) {
							String HasPhone = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
							// HAS_PHONE_NUMBER is stored as "1" or "0".
							boolean hasphone = HasPhone.equalsIgnoreCase("1");
							if (hasphone) {
								Cursor phones = getContentResolver()
										.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
												null,
												ContactsContract.CommonDataKinds.Phone.CONTACT_ID
														+ " = " + contactId,
												null, null);
								while (phones != null && phones.moveToNext()) {
									String phoneNumber = phones
											.getString(phones
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// Each number becomes its own addsms call, so a contact with
									// three numbers makes three loadUrl calls.
									getWebView()
											.loadUrl(
													String.format(
															"javascript:addsms('%1$s','%2$s');",
															escapeJs(name), escapeJs(phoneNumber)));
								}
								if (phones != null) {
									phones.close();
								}
							}
						} else {
							while (emails != null && emails.moveToNext()) {
								String emailAddress = emails
										.getString(emails
												.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
								getWebView()
										.loadUrl(
												String.format(
														"javascript:addemail('%1$s','%2$s');",
														escapeJs(name), escapeJs(emailAddress)));
							}
						}
						if (emails != null) {
							emails.close();
						}
					}
				} catch (Exception e) {
					// Any exception while reading contacts is shown as a long toast with the
					// exception text.
					Toast.makeText(getApplicationContext(), e.toString(),
							Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		} else if (requestCode == PAYMENT_ACTIVITY_REQUESTCODE) {// 付款
			// appView is used directly here instead of getWebView, so no root check is made.
			WebView wv = appView;
			switch (resultCode) {
			case PAYMENT_SECCESS_RESULTCODE:
				wv.loadUrl("javascript:resyncUserInfo();showInfo('"
						+ getString(R.string.com_dorvivia_engine_pp_payment_success)
						+ "');");
				break;
			case PAYMENT_FAILED_RESULTCODE:
				wv.loadUrl("javascript:showInfo('"
						+ getString(R.string.com_dorvivia_engine_pp_payment_failed)
						+ "');");
				break;
			default:
				break;
			}
		}
		// DroidGap's handling runs last, after all branches above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public WebView getWebView() {
		// Returns null until root exists, which lets callers skip JavaScript before the web view
		// is on screen.
		return root == null ? null : appView;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public ThirdPlatform getThirdPlatform() {
		return mThirdPlatform;
	}

	@Override
	public Paycenter getPaycenter() {
		return mPaycenter;
	}

	@Override
	public void onThirdPlatformCallback(String jsonParams) {
		// event is read before force, so a message without "force" still keeps its event for the
		// EXIT_GAME check below.
		String event = "";
		try {
			JSONObject jsonObject = new JSONObject(jsonParams);
			event = jsonObject.getString("event");
			String force = jsonObject.getString("force");
			// A forced update shows a dialog whose OK button and cancel both end the process.
			if (event.equalsIgnoreCase("update")
					&& force.equalsIgnoreCase("true")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setMessage(R.string.com_dorvivia_engine_dialog_update_message);
						builder.setTitle(R.string.com_dorvivia_engine_dialog_tips);
						builder.setPositiveButton(getResources().getString(
								android.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										exitGame();
									}
								});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								exitGame();
							}
						});
						builder.create().show();
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// EXIT_GAME ends the process; every other message is passed to the page as is, as the
		// argument to onThirdPlatformCallback, so jsonParams must be a valid JavaScript
		// expression.
		if ("EXIT_GAME".equals(event)) {
			exitGame();
		} else {
			runJSOnMainThread("javascript:onThirdPlatformCallback("
					+ jsonParams + ")");
		}
	}

	@Override
	public void onPaycenterCallback(String Params) {
		try {
			JSONObject jsonObject = new JSONObject(Params);
			final String event = jsonObject.getString("event");
			String result = jsonObject.getString("result");
			String msg = "unkown error";
			final String message;
			// A result must equal "sucess", spelled this way and compared ignoring case, to count
			// as a successful payment.
			if (event.equalsIgnoreCase("pay")
					&& result.equalsIgnoreCase("sucess")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (appView != null)
							appView.loadUrl("javascript:resyncUserInfo();showInfo('"
									+ getString(R.string.com_dorvivia_engine_pp_payment_success)
									+ "');");
					}
				});
			} else if (event.equalsIgnoreCase("pay")
					&& result.equalsIgnoreCase("fail")) {
				try {
					msg = jsonObject.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The failure text is HTML-encoded, then escaped so it can sit inside the
				// single-quoted showInfo argument.
				message = escapeJs(TextUtils.htmlEncode(msg));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (appView != null)
							appView.loadUrl("javascript:showInfo('"
									+ getString(R.string.com_dorvivia_engine_pp_payment_failed)
									+ " <br> { " + message + " }"
									+ "');");
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The raw parameters are always forwarded to the page, even when parsing failed above.
		runJSOnMainThread("javascript:onPaycenterCallback(" + Params + ")");
	}

	public void hideLoading() {
		WebView wv = getWebView();
		if (wv != null) {
			wv.loadUrl("javascript:pnlLoading.hide()");
		}
	}

	/**
	 * finish() is followed by System.exit(0), so the process ends at once;
	 * runFinalizersOnExit(true) asks the VM to run finalizers on exit.
	 */
	public void exitGame() {
		finish();
		System.runFinalizersOnExit(true);
		System.exit(0);
	}

	/**
	 * Params must be a complete javascript: URL; the web view is looked up when the runnable runs,
	 * so nothing happens if it is gone by then.
	 */
	public void runJSOnMainThread(final String Params) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView wv = getWebView();
				if (wv != null) {
					wv.loadUrl(Params);
				}
			}
		});
	}

	/**
	 * OK reloads the entry page so updated resources are used; cancel only closes the dialog.
	 */
	protected void dialogRestart() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(getResources().getString(
						R.string.com_dorvivia_engine_content_update));
				builder.setPositiveButton(getResources().getString(
						R.string.com_dorvivia_engine_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								loadUrl("file://" + config.ROOT_UPDATE
										+ config.MAIN_INDEX + ".html");
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(getResources().getString(
						R.string.com_dorvivia_engine_Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}

	protected void dialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The has_shortcut flag is saved before the dialog is shown, so the prompt appears
				// at most once per install even if it is cancelled.
				SharedPreferences sharedata = getSharedPreferences("config",
						MODE_PRIVATE);
				boolean has_shortcut = sharedata.getBoolean("has_shortcut",
						false);
				// 是否提示过
				if (!has_shortcut) {
					SharedPreferences.Editor editordata = getSharedPreferences(
							"config", MODE_PRIVATE).edit();
					editordata.putBoolean("has_shortcut", true);
					editordata.commit();

					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setMessage(getResources().getString(
							R.string.com_dorvivia_engine_dialog_message));
					builder.setTitle(getResources().getString(
							R.string.com_dorvivia_engine_dialog_tips));
					builder.setPositiveButton(getResources().getString(
							android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									createShortcut();
									dialog.dismiss();
								}
							});
					builder.setNegativeButton(getResources().getString(
							android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		});
	}

	protected void createShortcut() {

		// Asks the launcher, by broadcast, to add an icon that starts this activity's class with
		// ACTION_MAIN; duplicate set to false asks it not to add a second one.
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		// 快捷方式名称

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));

		shortcut.putExtra("duplicate", false); // 不允许重复创建

		ComponentName comp = new ComponentName(mContext, mContext.getClass());

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(

		Intent.ACTION_MAIN).setComponent(comp));

		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(

		mContext, R.drawable.icon);

		// 快捷方式的图标

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

		sendBroadcast(shortcut);
	}

	@Override
	public void onUpdateStart() {
		isUpdateing = true;
	}

	@Override
	public void onUpdate(int progress) {

	}

	@Override
	public void onUpdateFinish() {
		isUpdateing = false;
	}
	
	
	public void addEjectaView(){
		FrameLayout main = (FrameLayout) findViewById(R.id.com_dorvivia_engine_frameLayout1);
		EjectaView = new EjectaGLSurfaceView(this);
		// The GL view is sized to ejectaWidth by ejectaHeight and centred; index 0 puts it at the
		// bottom of the frame's drawing order.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ejectaWidth, ejectaHeight, Gravity.CENTER);
		EjectaView.setLayoutParams(params);
		EjectaRenderer renderer = new EjectaRenderer(this);
		EjectaView.setRenderer(renderer);
		main.addView(EjectaView, 0);
	}

	@Override
	public void onCheckUpdateFiles(Map<URL, File> map) {
		
	}
	
	/**
	 * Keeps the game paused while the keyguard is up. isScreenLocked is set on SCREEN_OFF and
	 * cleared on USER_PRESENT. resume() is called only if the activity is in the resumed state at
	 * unlock.
	 */
	private ScreenActionReceiver mScreenActionReceiver = new ScreenActionReceiver();
	class ScreenActionReceiver extends BroadcastReceiver {  
		/**
		 * Guards against registering twice and against unregistering a receiver that is not
		 * registered, which Android rejects with IllegalArgumentException.
		 */
		private boolean isRegisterReceiver = false; 
		public boolean isScreenLocked = false;
		public boolean isResume = false;
	  	@Override  
	    public void onReceive(Context context, Intent intent) {  
	        String action = intent.getAction();  
	  
	        if (action.equals(Intent.ACTION_USER_PRESENT)) {
	            isScreenLocked = false;   
	            if (isResume) {
	            	resume();  
				}
	              
	        }  
	      
	        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
	            isScreenLocked = true;
	        }
	    }  
	  	//注册
	    public void registerScreenActionReceiver(Context mContext) {  
	        if (!isRegisterReceiver) {  
	            isRegisterReceiver = true;  
	            IntentFilter filter = new IntentFilter();  
	            filter.addAction(Intent.ACTION_SCREEN_OFF);  
	            filter.addAction(Intent.ACTION_USER_PRESENT);  
	            mContext.registerReceiver(this, filter);  
	        }  
	    }  
	  
	    public void unRegisterScreenActionReceiver(Context mContext) {  
	        if (isRegisterReceiver) {  
	            isRegisterReceiver = false;  
	            mContext.unregisterReceiver(this);  
	            mNativeCall.setMute(true);
	        }  
	    }
	}
}
