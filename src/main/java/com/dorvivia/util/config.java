/*
 * Holds app-wide settings as public static fields with defaults, and loadConfig overwrites them
 * from the config XML resource. Each string, boolean, int or long tag names a field in its name
 * attribute, and reflection sets that field to the parsed value. The name must therefore match a
 * public field exactly. After a full parse, loadConfig creates the build directory under the app's
 * files dir and points ROOT_UPDATE at it. LogTrack copies DEBUG when it loads, so loadConfig needs
 * to run before that.
 */
package com.dorvivia.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;

public class config {

	public static final String SERVER_KEY = "%@";
	public static final String DIR_BUILD = "build";
	public static final String ENCODE_UTF = "UTF-8";

	public static final String OLD_VER	= "0";
	public static final String MD5_VER	= "1";
	public static final String VER_INFO = "20130301-0";
	public static final String PATH_LOCAL_VER = "ver.dat";
	public static final String PATH_LOCAL_MD5_VER = "md5.dat";
	public static final String DEVICE_CONFIG_FILE = "data/boot.js";
	public static String ROOT_UPDATE = "/data/data/packegename/files/build/";
	public static String MAIN_INDEX = "start";
	public static String SERVER_VALUE = "http://masterurl";
	public static String PATH_LOCAL_SERVER_VER = "md5ver.dat";
	public static String PATH_LOCAL_TEMP = "update_tmp/";

	public static boolean ENABLE_EJECTA = false;						// 是否启用Ejecta
	public static boolean ENABLE_RE_BASE = false;
	public static boolean ENABLE_SYSCODE = false;
	public static boolean ENABLE_PORTRAIT = false;						// 是否启用竖屏
	public static boolean ENABLE_FULLSCREEN = true;					// 是否全屏显示
	public static boolean ENABLE_TRACK = false;						// 是否启用统计数据
	public static boolean ENABLE_DQ = false;
	public static boolean OLD_GAME_SUPPORT = false;					// 是否支持老游戏
	public static  boolean ENABLE_PAYCENTER = true;					// 是否启用计费中心
	public static boolean ENABLE_THIRDPLATFORM = false;					// 是否启用“外部添加平台”
	public static boolean ENABLE_NEW_UPDATE = false;					// 是否启用新版本更新方式
	public static boolean ENABLE_INCESSANTLY = true;
	public static boolean DEBUG = false;
	public static String PRODUCT = "PRODUCT_ID";
	
	/**
	 * Built once at class load from the default of PATH_LOCAL_SERVER_VER, so a later loadConfig
	 * change to that field does not reach this one.
	 */
	public static String PATH_DEBUG_SERVER_VER = "http://203.0.113.10/update/masturl"+PATH_LOCAL_SERVER_VER;
	public static int GOOGLE_EXTENSION_FILE_CODE = 0;
	public static long GOOGLE_EXTENSION_FILE_SIZE = 0;
	
	public static String LANGUAGE = "en";



	public static boolean loadConfig(Context ctx){
		// read config
		int id = ctx.getResources().getIdentifier("config", "xml", ctx.getPackageName());
		if(id==0){
			Log.e("init ERROR", "config.xml missing. Ignoring...");
			return false;
		}
		XmlResourceParser xml = ctx.getResources().getXml(id);
		
		int eventType = -1;
		// Starting at -1 makes the first pass skip the tag check and just advance the parser.
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			try {
				if (eventType == XmlResourceParser.START_TAG) {
					String strNode = xml.getName();
					Field sfield;
					if(strNode.equals("string")){
						// <string name="xxx" value="xxx"/> 字符串的value值
						String name = xml.getAttributeValue(null, "name");
						String value = xml.getAttributeValue(null, "value");

						// getField sees only public fields, so an unknown name throws and
						// loadConfig returns false. A final field such as SERVER_KEY, or a field
						// whose type does not match the tag, also makes set throw and ends the
						// load.
						sfield = config.class.getField(name);
						sfield.setAccessible(true);
						sfield.set(null, value);
					}else if (strNode.equals("boolean")) {
						// <boolean name="xxx" value="true/false"/> boolean的value值，值为true表示true，其他为false
						String name = xml.getAttributeValue(null, "name");
						String value_str = xml.getAttributeValue(null, "value");
						boolean value = value_str!=null && value_str.equals("true");

						sfield = config.class.getField(name);
						sfield.setAccessible(true);
						sfield.set(null, value);
					} else if (strNode.equals("int")) {
						// <int name="xxx" value="xxx"/> int的value值
						String name = xml.getAttributeValue(null, "name");
						String value_str = xml.getAttributeValue(null, "value");
						// A missing or non-numeric value makes parseInt throw
						// NumberFormatException, which ends the load the same way.
						int value = Integer.parseInt(value_str);

						sfield = config.class.getField(name);
						sfield.setAccessible(true);
						sfield.set(null, value);
					} else if (strNode.equals("long")) {
						// <long name="xxx" value="xxx"/> long的value值
						String name = xml.getAttributeValue(null, "name");
						String value_str = xml.getAttributeValue(null, "value");
						long value = Long.parseLong(value_str);

						sfield = config.class.getField(name);
						sfield.setAccessible(true);
						sfield.set(null, value);
					}
				}
				eventType = xml.next();
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure, fields set by earlier tags keep their new values, ROOT_UPDATE
				// keeps its default, and false is returned.
				xml.close();
				return false;
			}
		}
		xml.close();

		File file = new File(ctx.getFilesDir(), DIR_BUILD);
		file.mkdirs();
		// The trailing '/' lets callers append relative paths directly, e.g. the files dir
		// followed by build/.
		ROOT_UPDATE = file.getAbsolutePath()+"/";

		return true;
	}

}
