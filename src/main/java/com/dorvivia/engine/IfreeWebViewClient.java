/*
 * Routes navigation inside the game's WebView and injects device and version data into pages once
 * they load. shouldOverrideUrlLoading sends "js-call:" URLs by reflection to a method of the
 * activity's NativeCall. Before that call it stores the query string in NativeCall's shared params
 * field. It opens http and https links in the in-app browser activity and lets .html pages load in
 * place. onPageFinished queues JavaScript strings on the activity's handlerFlash at staggered
 * delays. The first finished page, tracked by the static DroidGame.finishInitWebView flag, also
 * schedules the game start message.
 */
package com.dorvivia.engine;

import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorvivia.util.config;

import org.apache.cordova.CordovaWebViewClient;

/**
 * WebViewClient方法，自定义操作
 */
public class IfreeWebViewClient extends CordovaWebViewClient {

	public static final String LOG_TAG = "IfreeWebViewClient";
	public static final boolean DEBUG = config.DEBUG;

	/**
	 * Copied from config once, at construction. When true, the syscode injected on the login page
	 * comes from Utils.getSyscode instead of the device id.
	 */
	boolean ENABLE_SYSCODE;

	DroidGame mActivity;

	public IfreeWebViewClient(DroidGame ctx) {
		super(ctx);
		mActivity = ctx;
		ENABLE_SYSCODE = config.ENABLE_SYSCODE;
	}

	/**
	 * override方法，拦截url:
	 * js-call:、http:、https:、main.html、start.html、.html、或者调用默认super方法
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// True tells the WebView this method handled the URL. Only the plain .html branch returns
		// false; the super branch returns whatever the super method decides.
		boolean returnvalue = true;
		// 以js-call:开头的url
		if (url.startsWith("js-call:")) {
			byte[] tempB = URLUtil.decode(url.getBytes());
			String temp = new String(tempB).substring("js-call:".length());
			int qpos = temp.indexOf("?");
			String command = null;
			// Uses qpos > 0, so a "?" right after the prefix is not a separator. For example,
			// "js-call:?x" gives the command "?x" and empty params.
			if (qpos > 0) {
				command = temp.substring(0, qpos);
				// Must be set before the reflective call, because the NativeCall command methods
				// take no arguments and read this shared field.
				mActivity.mNativeCall.params = temp.substring(qpos + 1);
			} else {
				command = temp;
				mActivity.mNativeCall.params = "";
			}
			try {
				// An unknown command name, or any exception thrown by the command, lands in the
				// catch. The catch shows a toast and hides the loading indicator so the page is
				// not left waiting.
				Utils.invokeParentOrSubclassMethod(mActivity.mNativeCall, command, null, null);
			} catch (Exception e) {
				Toast.makeText(mActivity.getApplicationContext(), "NOT Supported in Current Version", Toast.LENGTH_SHORT).show();
				mActivity.hideLoading();
				if (DEBUG)
					Log.i(LOG_TAG, command + " NOT Supported in Current Version");
			}
		} else if (url.startsWith("http:") || url.startsWith("https:")) { // 以http:或https:开头的url
			mActivity.mNativeCall.brow(url);
		} else if (url.contains("main.html") || url.contains("start.html")) { // 包含main.html或start.html的url
			view.loadUrl(url);
		} else if (url.contains(".html")) { // 包含.html的url
			returnvalue = false;
		} else { // 其他url
			returnvalue = super.shouldOverrideUrlLoading(view, url);
		}
		return returnvalue;
	}

	/**
	 * callback，执行javascript回调
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		String pagetitle = view.getTitle();
		if (pagetitle != null) {
			if (pagetitle.equalsIgnoreCase("login")) {
				mActivity.finishActivity(DroidGame.SPLASH_ACTIVITY_REQUESTCODE);
				String uid = Utils.getDeviceId(mActivity);
				String macadress = Utils.getMacAdress(mActivity);
				String scode = uid;
				if (ENABLE_SYSCODE)
					scode = Utils.getSyscode(mActivity);
				// Each value is placed inside a single-quoted JavaScript string literal and run
				// later by the handler.
				String info = "javascript:var syscode = '" + scode + "'; " + "var sysmac = '" + macadress + "';";
				if (!config.ENABLE_THIRDPLATFORM) {
					info += "var sysuser = '" + uid + "'; " + "var syspassword = 'password';";
				}
				Message gameinfo = new Message();
				gameinfo.what = ViewController.STATE_WEBPAGE_FINISHED;
				gameinfo.obj = info;
				// The delays of 100, 200 and 500 ms order the scripts: variables first, then the
				// version display, then onWebviewFinished.
				mActivity.handlerFlash.sendMessageDelayed(gameinfo, 100);
				Message displayVer = new Message();
				displayVer.what = ViewController.STATE_WEBPAGE_FINISHED;
				displayVer.obj = "javascript:if(typeof displayVerInfo === 'function')displayVerInfo('" + DroidGame.verInfo + "');";
				mActivity.handlerFlash.sendMessageDelayed(displayVer, 200);
			} else if (pagetitle.equalsIgnoreCase("Emross") || pagetitle.equalsIgnoreCase("avalon")) {
				view.loadUrl("javascript:var openfeint=0;");
			}

			Message webviewFinish = new Message();
			webviewFinish.what = ViewController.STATE_WEBPAGE_FINISHED;
			webviewFinish.obj = "javascript:if(typeof onWebviewFinished === 'function')onWebviewFinished();";
			mActivity.handlerFlash.sendMessageDelayed(webviewFinish, 500);
		}

		super.onPageFinished(view, url);
		// 第一次加载完成时，延迟通知handlerFlash
		if (!DroidGame.finishInitWebView) {
			DroidGame.finishInitWebView = true;
			new Thread(new Runnable() {

				public void run() {
					final Message message = new Message();
					message.what = ViewController.STATE_START_GAME;
					mActivity.handlerFlash.sendMessageDelayed(message, 2000);
				}
			}).start();
		}
	}
}
