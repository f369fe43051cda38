package com.dorvivia.util;

import android.content.Context;

import java.util.Map;

/**
 * A tracker that LogTrack creates by reflection from res/xml/logtrack.xml. initLogTrack gets the
 * entry's params right after construction; startLogTrack gets the context later.
 */
public interface LogTrackImpl {
	public void initLogTrack(String params);
	public void startLogTrack(Context ctx);
	public void onStart();
	public void onResume();
	public void onPause();
	public void onStop();
	public void trackAction(LogTrack.EnumEvent eventid, Map<String,String> params, String type);
}
