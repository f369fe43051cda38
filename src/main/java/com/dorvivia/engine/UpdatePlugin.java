package com.dorvivia.engine;

import com.dorvivia.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;

/**
 * Bridges JavaScript calls to Update and to the loading overlay. "updateBuild" runs Update
 * synchronously inside execute, with this plugin as the callback. Progress goes to JS as
 * keep-alive success messages "p;100" on the stored callback id. The end goes out as an
 * error-callback string with status OK, carrying "0" when the request is refused, "3" when a
 * downloaded file is listed in file.dat, and "1" otherwise. "showAnimation" and "stopAnimation"
 * only post STATE_LOADING_SHOW or STATE_LOADING_HIDE to DroidGame's handler, and execute returns
 * null for every action.
 */
public class UpdatePlugin extends Plugin implements Update.UpdateCallback {
	
	/**
	 * Set for each accepted updateBuild run; all progress and final messages go to this id.
	 */
	String mCallbackId;
	
	@Override
	public PluginResult execute(String action, JSONArray args,
			String callbackId) {
		if (action.equalsIgnoreCase("updateBuild")) {
			updateBuild(callbackId);
			DroidGame.updateInfoVer();
		}else if(action.equalsIgnoreCase("showAnimation") ){
			showAnimation();
		}else if(action.equalsIgnoreCase("stopAnimation") ){
			stopAnimation();
		}
		return null;
	}
	
	private void stopAnimation(){
		((DroidGame)ctx.getContext()).handlerFlash.sendEmptyMessage(ViewController.STATE_LOADING_HIDE);
	}
	
	private void showAnimation(){
		((DroidGame)ctx.getContext()).handlerFlash.sendEmptyMessage(ViewController.STATE_LOADING_SHOW);
	}

	final AtomicBoolean isRunning = new AtomicBoolean(false);

	public void updateBuild(String callbackId) {
		// isRunning is set before update() and cleared in onUpdateFinish, which update() always
		// calls, so a request made during a run gets "0" and the run keeps its own callback.
		if(!Utils.compVersion(ctx.getContext()) || !isRunning.compareAndSet(false, true)){
			sendErrorMessageToJs(callbackId, "0");
		}else{
			mCallbackId = callbackId;
			Update update = new Update(ctx.getContext(), this);
			update.update();
		}
	}

	public void sendErrorMessageToJs(String callbackId, String msg) {
		PluginResult pr = new PluginResult(PluginResult.Status.OK, msg);
		String jsonStr = pr.toErrorCallbackString(callbackId);
		this.sendJavascript(jsonStr);
	}

	public void sendProcessMessageToJs(String msg) {
		PluginResult pr = new PluginResult(PluginResult.Status.OK, msg);
		// keepCallback stops the JS side from dropping the callback, so later progress and the
		// final message can still reach it.
		pr.setKeepCallback(true);
		String jsonStr = pr.toSuccessCallbackString(mCallbackId);
		this.sendJavascript(jsonStr);
	}

	Map<URL, File> checkFileMap;
	@Override
	public void onCheckUpdateFiles(Map<URL, File> map) {
		// Kept for isNeedReboot in onUpdateFinish, which compares the downloaded URLs against
		// file.dat.
		checkFileMap = map;
	}

	@Override
	public void onUpdateStart() {
		sendProcessMessageToJs("0;100");
		
	}

	@Override
	public void onUpdate(int p) {
		sendProcessMessageToJs(p+";100");
	}

	@Override
	public void onUpdateFinish() {
		
		sendErrorMessageToJs(mCallbackId, isNeedReboot(checkFileMap)?"3":"1");
		
		// Cleared only after the final message is sent, so a new updateBuild cannot replace
		// mCallbackId before this run's answer goes out.
		isRunning.set(false);
		
		DroidGame.updateInfoVer();
	}
	
	public final String  checkFile = config.ROOT_UPDATE+"file.dat";
	public Set<URL> getFilesForReboot(){
		Set<URL> set = null;
		InputStream in = null;
		try {
			File file = new File(checkFile);
			in = new FileInputStream(file);
			int length = in.available();
		    byte[] buffer = new byte[length];
		    in.read(buffer);
		    String str = EncodingUtils.getString(buffer, "UTF-8");
		    if(str!=null){
		    	set = new HashSet<URL>();
		    	// file.dat holds names separated by ';', and each name maps to DroidGame.serverURL
		    	// + name + ".js". For "a;b" the set holds serverURL+"a.js" and serverURL+"b.js".
		    	// Any exception, such as a missing file, yields null and therefore no reboot.
		    	String[] strs = str.split(";");
		    	for(String s : strs){
		    		String url = DroidGame.serverURL+s+".js";
		    		set.add(new URL(url));
		    	}
		    }
		} catch (Exception e) {
			e.printStackTrace();
			set = null;
		}finally{
			if(in !=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return set;
	}
	
	private boolean isNeedReboot(Map<URL, File> map){
		boolean ret = false;
		Set<URL> set =getFilesForReboot();
		if(set!=null){
			for(URL url : set ){
				if(map.get(url)!=null){
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

}
