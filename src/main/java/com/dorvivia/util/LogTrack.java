/*
 * Fans analytics events and log lines out to a list of LogTrackImpl back ends. The first
 * getInstance call reads the logtrack XML resource, builds each back end from a class name through
 * reflection, and initialises it with its params attribute. The static methods then loop over this
 * shared list for lifecycle calls, pay events, logging and named actions. The list is filled only
 * by the constructor, so these methods do nothing until getInstance has run once.
 */
package com.dorvivia.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LogTrack {
	enum LogLevel {
		v, i, d, w, e
	}

	public static final String LOG_TAG = "LogTrack";
	public static final String key_item = "item";
	public static final String key_value = "value";
	public static final String key_order = "order";
	public static final String key_quantity = "quantity";

	/**
	 * Copied from config.DEBUG once, when the class loads, so config.loadConfig must run first for
	 * its DEBUG value to count here.
	 */
	public static boolean DEBUG = config.DEBUG;

	// 单例模式
	private static LogTrack logTrack = null;

	private static Context mContext = null;

	public static ArrayList<LogTrackImpl> logTrackList = new ArrayList<LogTrackImpl>();
    
    /**
     * The instance is built only once, but any later non-null context replaces mContext, which
     * startLogTrack hands to every back end.
     */
    public static LogTrack getInstance(Context context) {
    	if(logTrack == null){
    		logTrack = new LogTrack(context);
    	}
    	if(context!=null)mContext = context;
        return logTrack;
    }
    
    private LogTrack(Context ctx){
        // read config
		int id = ctx.getResources().getIdentifier("logtrack", "xml",ctx.getPackageName());
		// With no logtrack resource the list stays empty and every forwarding method becomes a
		// no-op.
		if (id == 0) {
			Log.i("init ERROR", "config.xml missing. Ignoring...");
			return;
		}

		XmlResourceParser xml = ctx.getResources().getXml(id);
		int eventType = -1;
		// Starting at -1 makes the first pass skip the tag check and just advance the parser.
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			try {
				if (eventType == XmlResourceParser.START_TAG) {
					String strNode = xml.getName();
					if (strNode.equals("string")) {
						String name = xml.getAttributeValue(null, "name");
						String value = xml.getAttributeValue(null, "value");
						String params = xml.getAttributeValue(null, "params");

						// value must name a LogTrackImpl class with a public no-arg constructor.
						// The impl is added before initLogTrack runs, so one whose init throws
						// still stays in the list, and the loop then stops.
						if (name.equals("logtrack")) {
							Class<LogTrackImpl> implClass = (Class<LogTrackImpl>) Class.forName(value);
							LogTrackImpl ltImpl = implClass.newInstance();
							logTrackList.add(ltImpl);
							ltImpl.initLogTrack(params);
						}
					}
				}
				eventType = xml.next();
			} catch (Exception e) {
				e.printStackTrace();
				// the parser has not advanced, so retrying would repeat the same event forever
				break;
			}
		}
		xml.close();
    }
    
    public static void startLogTrack(){
		for(LogTrackImpl ltImpl : logTrackList){
			ltImpl.startLogTrack(mContext);
		}
    }
    
	public static void onResume(){
    	if(logTrackList.size()<=0) return;
		
		for(LogTrackImpl ltImpl : logTrackList){
			ltImpl.onResume();
		}

    }
    
	public static void onPause(){
    	if(logTrackList.size()<=0) return;
		
		for(LogTrackImpl ltImpl : logTrackList){
			ltImpl.onPause();
		}

    }
	
	public static void onStart(){
    	if(logTrackList.size()<=0) return;
		
		for(LogTrackImpl ltImpl : logTrackList){
			ltImpl.onStart();
		}

    }
	
	public static void onStop(){
    	if(logTrackList.size()<=0) return;
		
		for(LogTrackImpl ltImpl : logTrackList){
			ltImpl.onStop();
		}

    }
	
	public void onDestroy(){
		// Clears only the singleton; logTrackList keeps its back ends, so the next getInstance
		// reads the resource again and appends a second set.
		logTrack = null;
	}

	public static void trackPay(String item, String value, String quantity, String type) {
    	if(logTrackList.size()<=0) return;
    	
    	for(LogTrackImpl ltImpl : logTrackList){
			ltImpl.trackAction(EnumEvent.pay, ToMap(item, value, quantity), type);
		}
    }

	public static void trackLocation() {
    }

	public static void trackLog(LogLevel lev, String tag, String params) {
    	if(params != null){
	    	// v, i, d and w share one branch that logs at warn level and sends a show event; only
	    	// e uses Log.e and sends an error event. A null params skips both logging and
	    	// tracking.
	    	switch(lev){
	    	case v:
	    	case i:
	    	case d:
	    	case w:
	    		if(DEBUG) Log.w(tag, params);
	    		for(LogTrackImpl ltImpl : logTrackList){
	    			// The tag is stored under item and the message under value; quantity is left
	    			// out because it is null.
	    			ltImpl.trackAction(EnumEvent.show, ToMap(tag, params, null), null);
	    		}
	    		break;
	    	case e:
	    		if(DEBUG) Log.e(tag, params);
	    		for(LogTrackImpl ltImpl : logTrackList){
	    			ltImpl.trackAction(EnumEvent.error, ToMap(tag, params, null), null);
	    		}
	    		break;
	    	}
    	}
    }

	public enum EnumEvent {
		pay("pay"), location("location"), error("error"), show("show"), nickname(
				"nickname"), haven10("haven10"), haven5("haven5"), NewChar(
				"NewChar"), Login("Login"), Purchase("Purchase"), levelUp(
				"levelUp"), registration("registration"), level_achieved(
				"level_achieved"), tutorial_complete("tutorial_complete"), ;

		private String eName;

		EnumEvent(String name) {
			eName = name;
		}

		/**
		 * Matching ignores case, e.g. "LEVELUP" gives levelUp; an unknown name or a null str
		 * returns null.
		 */
		public static EnumEvent getByStr(String str) {
			for (EnumEvent e : EnumEvent.values()) {
				if (e.eName.equalsIgnoreCase(str)) {
					return e;
				}
			}
			return null;
		}
	}

	// eventid 格式为 "事件名&{JSON参数}"
	public static void trackAction(String eventid, Map<String,String> params, String type){
    	Map<String, String> values = new HashMap<String, String>();

    	// E.g. "Login&{\"uid\":\"7\"}" splits into the name "Login" and the JSON text; any later
    	// '&' cuts the JSON at that point.
    	String[] parts = eventid.split("&");
    	String name = parts[0];
    	
		try {
			// With no '&', parts[1] is out of range. The catch logs it and the event is still sent
			// with an empty map.
			JSONObject json = new JSONObject(parts[1]);
			
			Iterator<?> it = json.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				// optString gives every JSON value in string form, so numbers and nested objects
				// reach the back ends as text.
				String value = json.optString(key);
				values.put(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		EnumEvent event = EnumEvent.getByStr(name);
		// Names that match no EnumEvent are dropped without reaching any back end.
		if(event!=null) trackAction(event, values, type);
	}

    private static Map<String,String> ToMap(String item, String value, String quantity){
		Map<String,String> map = new HashMap<String,String>();
		// Null arguments are left out of the map instead of being stored as null.
		if(item!=null)map.put(key_item, item);
		if(value!=null)map.put(key_value, value);
		if(quantity!=null)map.put(key_quantity, quantity);
		return map;
	}

	public static void trackAction(EnumEvent eventid, Map<String,String> params, String type){
    	for(LogTrackImpl ltImpl : logTrackList){
			ltImpl.trackAction(eventid, params, type);
		}
    }

    public static void v(String tag, String params){
    	trackLog(LogLevel.v, tag, params);
    }
    
    public static void v(String params){
    	trackLog(LogLevel.v, LOG_TAG, params);
    }
    
    public static void i(String tag, String params){
    	trackLog(LogLevel.i, tag, params);
    }
    
    public static void i(String params){
    	trackLog(LogLevel.i, LOG_TAG, params);
    }
    
    public static void d(String tag, String params){
    	trackLog(LogLevel.d, tag, params);
    }
    
    public static void d(String params){
    	trackLog(LogLevel.d, LOG_TAG, params);
    }
    
    public static void w(String tag, String params){
    	trackLog(LogLevel.w, tag, params);
    }
    
    public static void w(String params){
    	trackLog(LogLevel.w, LOG_TAG, params);
    }
    
    public static void e(String tag, String params){
    	trackLog(LogLevel.e, tag, params);
    }
    
    public static void e(String params){
    	trackLog(LogLevel.e, LOG_TAG, params);
    }

}
