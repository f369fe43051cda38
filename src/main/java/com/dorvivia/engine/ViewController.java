package com.dorvivia.engine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvivia.util.config;

/**
 * Drives DroidGame's launch sequence as a chain of handler messages and owns the loading overlay.
 * STATE_LOGO_ISP waits 1500 ms, shows the logo and sends STATE_LOGO_ICP. That case copies the
 * bundled build on a new thread when needed and then sends STATE_UPDATE. STATE_UPDATE queues
 * STATE_INIT_WEBVIEW and, unless config.ENABLE_NEW_UPDATE is set, STATE_UPDATE_NEWTHREAD, which
 * runs checkAndUpdate on another thread. STATE_START_GAME starts the game and adds the overlay
 * that STATE_LOADING_SHOW and STATE_LOADING_HIDE toggle, and STATE_VIDEOVIEW_SHOW opens
 * VideoActivity.
 */
public class ViewController extends Handler {

	
	/**
	 * Values 0 to 6 go through stateSet. Values 7 to 10 are handled in handleMessage itself, where
	 * STATE_VIDEOVIEW_HIDE does nothing.
	 */
	public static final int STATE_LOGO_ISP = 0x00;		//运营商LOGO闪屏
	public static final int STATE_LOGO_ICP = 0x01;		//DIGITAL LOGO闪屏
	public static final int STATE_UPDATE = 0x02;			//文件更新检测
	public static final int STATE_UPDATE_NEWTHREAD = 0x03;			//文件更新检测
	public static final int STATE_INIT_WEBVIEW = 0x04;	//初始化引擎运行环境，WEBVIEW
	public static final int STATE_START_GAME = 0x05;		//启动游戏，加载js资源
	public static final int STATE_WEBPAGE_FINISHED = 0x06;// 页面加载完毕事件
	public static final int STATE_LOADING_SHOW = 0x07;
	public static final int STATE_LOADING_HIDE = 0x08;
	public static final int STATE_VIDEOVIEW_SHOW = 0x09;
	public static final int STATE_VIDEOVIEW_HIDE = 0x0A;
	DroidGame mActivity;
	
	private LinearLayout loadingView;
	
	public ViewController(DroidGame mainActivity){
		mActivity = mainActivity;
	}
	
	public void handleMessage (Message msg){
		super.handleMessage(msg);
		switch(msg.what){
		case STATE_LOGO_ISP:
		case STATE_LOGO_ICP:
		case STATE_UPDATE:
		case STATE_UPDATE_NEWTHREAD:
		case STATE_INIT_WEBVIEW:
		case STATE_START_GAME:
		case STATE_WEBPAGE_FINISHED:
			stateSet(msg.what,msg.obj);
			break;
		case STATE_LOADING_SHOW:
			// loadingView stays null until STATE_START_GAME, so a show or hide before that is
			// ignored.
			if(loadingView!=null)
				loadingView.setVisibility(View.VISIBLE);
			break;
		case STATE_LOADING_HIDE:
			if(loadingView!=null)
				loadingView.setVisibility(View.GONE);
			break;
		case STATE_VIDEOVIEW_SHOW:
			Intent intent = new Intent(mActivity, VideoActivity.class); 
			Bundle bundle = new Bundle(); 
			bundle.putString(VideoActivity.KEY_VIDEO_PATH, msg.obj.toString());
			intent.putExtras(bundle); 
			// Must match the case in VideoPlugin.onActivityResult, or the video result never reaches
			// JS.
			mActivity.startActivityForResult(intent, DroidGame.VIDEO_PALY_RESULTCODE);
			break;
		case STATE_VIDEOVIEW_HIDE:
			
			break;
		}
	}
	
	private void appendLoadingView(){
		// A new overlay is built when none exists or the current one is not on screen, and each
		// new one starts GONE.
		if(loadingView ==null ||!loadingView.isShown() ){
			FrameLayout main = (FrameLayout) mActivity
					.findViewById(R.id.com_dorvivia_engine_frameLayout1);
			loadingView = new LinearLayout(mActivity);
			loadingView
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
			loadingView.setGravity(Gravity.CENTER);
			loadingView.setVisibility(View.GONE);

			// Alpha 204 of 255 is 80% opaque, so the game stays faintly visible behind the
			// spinner.
			loadingView.setBackgroundColor(Color.argb(204, 10, 10, 10));// 半透明背景

			ProgressBar bar = new ProgressBar(mActivity);
			int size = mActivity.getResources().getDimensionPixelSize(R.dimen.loadSize);
			bar.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			bar.setIndeterminateDrawable(mActivity.getResources().getDrawable(
					R.drawable.com_dorvivia_engine_loading));
			loadingView.addView(bar);
			main.addView(loadingView);
		}
	}
	
	/**
	 * The view is detached but the field is kept, so later show and hide messages change a view
	 * that is no longer on screen.
	 */
	public void removeLoadingView(){
		if(loadingView !=null){
			FrameLayout main = (FrameLayout) mActivity
					.findViewById(R.id.com_dorvivia_engine_frameLayout1);
			main.removeView(loadingView);
		}
	}
	
	private void stateSet(int state, Object obj) {
		switch (state) {
		case STATE_INIT_WEBVIEW:
			mActivity.initWebView();
			break;

		case STATE_LOGO_ICP:
			// isClear reads assets and copyBaseVersion copies files, so both run on a new thread.
			// The tip text is posted back to this handler. STATE_UPDATE is sent only after the
			// copy returns, so updating never starts on a partial base build.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mActivity.mUpdate.isClear(config.ROOT_UPDATE+"ver.dat")){
						final Runnable r = new Runnable() {
							@Override
							public void run() {
								TextView tv = (TextView) mActivity
										.findViewById(R.id.com_dorvivia_engine_text_progress);
								tv.setText(R.string.com_dorvivia_engine_fist_launch_tip);
								tv.setVisibility(View.VISIBLE);
							}
						};
						post(r);
						
						Utils.copyBaseVersion(mActivity,config.ROOT_UPDATE,"build");
					}
					Message next = new Message();
					next.what = ViewController.STATE_UPDATE;
					mActivity.handlerFlash.sendMessage(next);
				}
			}).start();
			break;
		case STATE_LOGO_ISP:
			mActivity.handlerFlash.postDelayed(new Runnable() {
				@Override
				public void run() {
					View logoView = mActivity.findViewById(R.id.com_dorvivia_engine_linearlayout_logo);
					if(logoView != null){
						logoView.setVisibility(View.VISIBLE);
					}
					Message next = new Message();
					next.what = ViewController.STATE_LOGO_ICP;
					mActivity.handlerFlash.sendMessage(next);
				}
			}, 1500);
			break;

		case STATE_START_GAME:
			mActivity.startGame();
			appendLoadingView();
			break;

		case STATE_UPDATE:
			// STATE_INIT_WEBVIEW is queued before the update-thread message, so the WebView is set
			// up first.
			Message initWebView = new Message();
			initWebView.what = STATE_INIT_WEBVIEW;
			mActivity.handlerFlash.sendMessage(initWebView);
			if (!config.ENABLE_NEW_UPDATE) {
				TextView tv = (TextView) mActivity
						.findViewById(R.id.com_dorvivia_engine_text_progress);
				if (tv != null)
					tv.setVisibility(View.VISIBLE);
				Message updateThread = new Message();
				updateThread.what = ViewController.STATE_UPDATE_NEWTHREAD;
				mActivity.handlerFlash.sendMessage(updateThread);
			}
			break;

		case STATE_UPDATE_NEWTHREAD:
			new Thread(new Runnable() {
				@Override
				public void run() {
					mActivity.checkAndUpdate();
				}
			}).start();
			break;

		case STATE_WEBPAGE_FINISHED:

			// Formatting with %s gives String.valueOf(obj), so a null obj runs the text "null".
			mActivity.runJSOnMainThread(String.format(
					"%s", obj));

			break;
		}

	}
}
