/*
 * Holds one shared Paycenter that builds its pay plug-ins on the first getInstance. It forwards
 * lifecycle calls to every plug-in in list order and sends each payment to a single plug-in. init
 * stores the player's details and startPlatform stores the callback. show uses both: it appends
 * the details to the payment, and it reports through the callback when there is no plug-in to use.
 */
package com.welteno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dorvivia.engine.NativeCall;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Loads the pay plug-ins listed in res/xml/paycenter.xml and hands each payment to the one whose
 * channel the page asks for.
 */
public class Paycenter {

	public static final String LOG_TAG = "Paycenter";

	/**
	 * Static, and set from the xml while the instance is built. It stays "" until getInstance has
	 * run with a "url" entry present.
	 */
	public static String KEY_URL = "";

	private static Paycenter instance = null;

	public ArrayList<IPayPlugin> payPlugins = new ArrayList<IPayPlugin>();

	private IPayPluginCallback mCallback;
	private String product;
	private String uid;
	private String uname;
	private String lng;
	private String syscode;

	/**
	 * synchronized, so two threads cannot each build an instance and load the plug-ins twice. Only
	 * the first caller's context is used.
	 */
	public static synchronized Paycenter getInstance(Context ctx) {
		if (instance == null) {
			instance = new Paycenter(ctx);
		}
		return instance;
	}

	/**
	 * <string name="url" value="..."/> sets KEY_URL; each <string name="payplugin" value="class"
	 * params="..."/> creates that plug-in and passes params to its initPayPlugin.
	 */
	private Paycenter(Context ctx) {
		int id = ctx.getResources().getIdentifier("paycenter", "xml", ctx.getPackageName());
		// id 0 means no such resource, and the instance then keeps an empty plug-in list.
		if (id == 0) {
			Log.i("init ERROR", "paycenter.xml missing. Ignoring...");
			return;
		}
		XmlResourceParser xml = ctx.getResources().getXml(id);
		// -1 matches no event type, so the first pass only advances to the first event.
		int eventType = -1;
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			try {
				if (eventType == XmlResourceParser.START_TAG && xml.getName().equals("string")) {
					String name = xml.getAttributeValue(null, "name");
					String value = xml.getAttributeValue(null, "value");
					if ("url".equals(name)) {
						KEY_URL = value;
					} else if ("payplugin".equals(name)) {
						IPayPlugin plugin = (IPayPlugin) Class.forName(value).newInstance();
						plugin.initPayPlugin(xml.getAttributeValue(null, "params"));
						payPlugins.add(plugin);
					}
				}
				eventType = xml.next();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, such as an unknown class or one that is not an IPayPlugin, ends
				// parsing. Plug-ins added before it stay.
				break;
			}
		}
		xml.close();
	}

	public void startPlatform(Context c, IPayPluginCallback callback, int orientation) {
		// show reports a missing plug-in through this callback, so show needs startPlatform to
		// have run first.
		mCallback = callback;
		for (IPayPlugin plugin : payPlugins) {
			plugin.startPlatform(c, callback, orientation);
		}
	}

	public void onResume() {
		for (IPayPlugin plugin : payPlugins) {
			plugin.onResume();
		}
	}

	public void onPause() {
		for (IPayPlugin plugin : payPlugins) {
			plugin.onPause();
		}
	}

	public void finishPlatform() {
		for (IPayPlugin plugin : payPlugins) {
			plugin.finishPlatform();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (IPayPlugin plugin : payPlugins) {
			plugin.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void init(Activity activity, String product, String uid, String uname, String lng, String syscode) {
		this.product = product;
		this.uid = uid;
		this.uname = uname;
		this.lng = lng;
		this.syscode = syscode;
	}

	/**
	 * params are the page's, already URL-encoded, e.g. "channel_id=BRIDETRA_NATIVE&price=6&title=Gems".
	 * The player's details from init are appended to them.
	 */
	public void show(Context ctx, int type, String params) {
		// The first plug-in is the default. A channel pair picks the last plug-in whose
		// getChannelId equals its value. Example: with A on channel X and B on Y, "…=Y" picks B,
		// and an unknown channel keeps A.
		IPayPlugin plugin = payPlugins.isEmpty() ? null : payPlugins.get(0);
		for (String p : params.split("&")) {
			if (p.startsWith(NativeCall.KEY_CHANNEL_ID + "=")) {
				String channel = p.substring(NativeCall.KEY_CHANNEL_ID.length() + 1);
				for (IPayPlugin pp : payPlugins) {
					if (channel.equals(pp.getChannelId())) {
						plugin = pp;
					}
				}
			}
		}
		if (plugin == null) {
			mCallback.onPaycenterCallback("{event:'pay',result:'fail',message:'no pay plug-in'}");
			return;
		}
		// Only the added details are encoded, since params arrive encoded already; null becomes
		// "". URLEncoder turns a space into "+", so "Ann O" is sent as "Ann+O".
		plugin.launch(params + "&product=" + encode(product) + "&" + NativeCall.KEY_USER_ID + "=" + encode(uid) + "&"
				+ NativeCall.KEY_USER_NAME + "=" + encode(uname) + "&" + NativeCall.KEY_LNG + "=" + encode(lng)
				+ "&syscode=" + encode(syscode));
	}

	private static String encode(String s) {
		try {
			// UTF-8 is always available, so the catch only satisfies the checked exception.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
