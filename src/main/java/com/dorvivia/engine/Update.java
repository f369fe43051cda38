/*
 * Runs one content update and reports it through UpdateCallback. update() calls onUpdateStart,
 * onUpdate(1), onUpdate(100) and onUpdateFinish in that order on every run. Only when
 * Utils.compVersion holds does it call updateToNext, which passes the URL-to-file map from
 * Utils.getMD5FileList to onCheckUpdateFiles and reports progress after each download. Temp files
 * are moved into the build and the version file is rewritten only when every download succeeds.
 * isClear is a separate check that decides whether the bundled base build must be copied out.
 */
package com.dorvivia.engine;

import android.content.Context;
import android.util.Log;

import com.dorvivia.util.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class Update {

	public static final String LOG_TAG = "Update";
	public static final boolean DEBUG = config.DEBUG;
	public static int updated =0;
	
	private Context mContext = null;
	private ArrayList<String> updateFiles = new ArrayList<String>();
	public UpdateCallback mCallback = null;
	public interface UpdateCallback{
		void onCheckUpdateFiles(Map<URL, File> map);
		void onUpdateStart();
		void onUpdate(int p);
		void onUpdateFinish();
	}
	

	public Update(Context ctx, UpdateCallback callback) {
		this.mContext = ctx;
		this.mCallback = callback;
		Utils.getLocalVersion(config.ROOT_UPDATE+"ver.dat");
	}



	public boolean update() {
		boolean ret = false;

		mCallback.onUpdateStart();
		mCallback.onUpdate(1);
		if (Utils.compVersion(mContext)) {
			if (updateToNext()) {
				Utils.cutTempToBuild(mContext);
				Utils.updateVersionFile(mContext,
						config.ROOT_UPDATE+"ver.dat",
						DroidGame.serverVer);
				Utils.updateJsInfomation(mContext);
				ret = true;
			}
		}
		mCallback.onUpdate(100);
		mCallback.onUpdateFinish();

		return ret;
	}

	/**
	 * Returns true when the local version file is missing, or when the first comma-separated
	 * number in assets build/ver.dat exceeds DroidGame.localVer. For example, "12,..." against a
	 * localVer of 10 gives true. If reading or parsing fails, apkVer stays 0.
	 */
	public boolean isClear(String pathLocalVer){
		boolean ret = false;
		
		File file = new File(pathLocalVer);
		if(file.exists()){
			Utils.getLocalVersion(pathLocalVer);
			int apkVer=0;
			try {
				InputStream is = mContext.getResources().getAssets()
						.open("build/ver.dat");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int i = -1;
				while ((i = is.read()) != -1) {
					baos.write(i);
				}
				byte[] buff = baos.toByteArray();
				baos.close();
				is.close();
				String strApkVer = new String(buff,"UTF-8");
				String[] strArray = strApkVer.split(",");
				apkVer = Integer.parseInt(strArray[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(apkVer > DroidGame.localVer){
				ret = true;
			}
		}else{
			ret = true;
		}
		
		return ret;
	}


	public boolean updateToNext() {
		boolean ret = false;

		Map<URL, File> map = Utils.getMD5FileList(mContext);
		mCallback.onCheckUpdateFiles(map);

		int progress = 0;
		int total = map.size();
		if (total == 0) {
			return true;
		}
		for (Map.Entry<URL, File> entry : map.entrySet()) {
			ret = Utils.downloadFile(entry.getKey(), entry.getValue(),false);
			if(!ret){
				Log.e(LOG_TAG,"Fail to update to Version.");
				break;
			}else{
				if(DEBUG){
					Log.i(LOG_TAG,"Success to update to Version , update file : "+entry.getValue().getName());
				}
				
			}
			progress ++ ;
			// Percent of files done, floored at 1. With 3 files it reports 33, 66 and 100; with
			// 300 files the first file gives 0, which is sent as 1.
			int p = ( progress*100/total == 0 ? 1 : progress*100/total);
			mCallback.onUpdate(p);
		}
		if(ret){
			Utils.saveStage();
		}

		return ret;
	}


	public void clearUpdateFiles() {
		updateFiles.clear();
	}

}
