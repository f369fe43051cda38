package com.dorvivia.engine;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plays a video for JavaScript through VideoActivity. "play" registers this plugin for activity
 * results and asks DroidGame's handler to open the video. execute then returns NO_RESULT with
 * keepCallback, so the JS callback stays open until onActivityResult answers.
 */
public class VideoPlugin extends Plugin{

	private String mCallbackId;
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		// Any action, not only "play", overwrites the id that the video result will be sent to.
		mCallbackId = callbackId;
		if(action.equalsIgnoreCase("play")){
			try {
				ctx.setActivityResultCallback(this);
				Handler handler = ((DroidGame)ctx.getContext()).handlerFlash;
				// args[0] becomes the message object. ViewController uses its toString as the
				// video path and starts VideoActivity with request code
				// DroidGame.VIDEO_PALY_RESULTCODE.
				Message msg = handler.obtainMessage(ViewController.STATE_VIDEOVIEW_SHOW, args.get(0));
				handler.sendMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
				return new PluginResult(PluginResult.Status.ERROR, e.getMessage());
			}

		}
		PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
		r.setKeepCallback(true);
		return r;
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode){
			case DroidGame.VIDEO_PALY_RESULTCODE:
				// Result 1 (video started) becomes success and result 2 (file missing) becomes an
				// error; any other code sends nothing.
				if(resultCode == 1){
					success("", mCallbackId);
				}
				if(resultCode == 2){
					error("文件不存在", mCallbackId);
				}
			break;
		}
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
