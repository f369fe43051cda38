package com.welteno;

import android.content.Context;
import android.content.Intent;

/**
 * Paycenter creates plug-ins by reflection from res/xml/paycenter.xml, so they need a no-argument
 * constructor. initPayPlugin is called right after construction.
 */
public interface IPayPlugin {
	public void initPayPlugin(String params);
	public void startPlatform(Context ctx, IPayPluginCallback callback, int orient);
	public void onResume();
	public void onPayCenterResume();
	public void onPayCenterPause();
	public void onPause();
	public void finishPlatform();
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void launch(String params);
	public int getNativeSupportBitPos();
	public String getChannelId();
}
