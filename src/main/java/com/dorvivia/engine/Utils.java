/*
 * Gathers the engine's static helpers: device identity (the Android ID, the Wi-Fi MAC and their
 * MD5 as a syscode), stream and file reading, reflection, a foreground check, and the steps of the
 * update flow. The update steps share state through DroidGame's static fields. getLocalVersion or
 * copyBaseVersion set localVer. compVersion reads the server's version file into serverVer and
 * serverURL and compares the two versions. getMD5FileList needs serverURL to list the changed
 * files, and downloadFile fetches each one into the temp folder. cutTempToBuild then moves them
 * into ROOT_UPDATE, and updateVersionFile writes a number and sets localVer.
 */
package com.dorvivia.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.dorvivia.util.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Utils {

	public static final String LOG_TAG = "Utils";
	private static final String KEY_STAGE = "stage";
	/**
	 * Set only by initSharedPreferences. saveStage and checkStage dereference it, so calling
	 * either before initSharedPreferences throws NullPointerException.
	 */
	private static SharedPreferences mPreferences;

	public static void initSharedPreferences(Context ctx) {
		mPreferences = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns "" instead of null when Wi-Fi reports no address or the service call throws, so
	 * getSyscode always has a string to hash.
	 */
	public static String getMacAdress(Context ctx) {
		try {
			WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getSyscode(Context ctx) {
		// The two values are joined without a separator before hashing. An empty MAC leaves the
		// hash of the device ID alone.
		return md5(getDeviceId(ctx) + getMacAdress(ctx));
	}

	/**
	 * Each digest byte becomes two lowercase hex digits, and b & 0xff turns a negative byte such
	 * as -1 into 255, printed "ff". The 16-byte digest therefore always gives 32 characters, or ""
	 * when hashing throws.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(config.ENCODE_UTF));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Copies the whole stream into memory in 8192-byte chunks until read returns -1, then closes
	 * the stream, so callers hand over the stream they pass.
	 */
	public static byte[] readStream(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Any failure, including a missing file, gives null instead of an exception. getLocalVersion's
	 * parse then fails and falls back to 0, and readMD5List treats null as an empty list.
	 */
	public static String readFileData(String path) {
		try {
			return new String(readStream(new FileInputStream(path)), config.ENCODE_UTF);
		} catch (Exception e) {
			Log.i(LOG_TAG, "can't read " + path + ": " + e);
			return null;
		}
	}

	/**
	 * Invokes the public method of that name and parameter types (null: none), declared on target's
	 * class or a superclass. Throws when there is none.
	 */
	public static Object invokeParentOrSubclassMethod(Object target, String name, Class<?>[] types, Object[] args)
			throws Exception {
		// getMethod finds only public methods, inherited ones included. A null types array is
		// replaced by an empty one so that a no-argument method can be found. An exception thrown
		// inside the method arrives wrapped in InvocationTargetException.
		Method method = target.getClass().getMethod(name, types == null ? new Class<?>[0] : types);
		return method.invoke(target, args);
	}

	/**
	 * A null process list counts as background.
	 */
	public static boolean isAppOnForeground(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.processName.equals(ctx.getPackageName())
						&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * DroidGame.localVer becomes the first comma-separated number of the file, or 0.
	 */
	public static int getLocalVersion(String path) {
		int ver = 0;
		try {
			// Example: the text "12,<base url>" splits to "12", so ver is 12. A missing file,
			// empty text or a non-number leaves ver at 0.
			ver = Integer.parseInt(readFileData(path).split(",")[0].trim());
		} catch (Exception e) {
			Log.i(LOG_TAG, "no local version at " + path);
		}
		// Assigned even when parsing failed, so a failed read resets localVer to 0.
		DroidGame.localVer = ver;
		return ver;
	}

	public static void copyBaseVersion(Context ctx, String root, String assetDir) {
		try {
			// A failed copy is only printed, and the version is still read from whatever reached
			// root.
			copyAssets(ctx.getAssets(), assetDir, new File(root));
		} catch (Exception e) {
			e.printStackTrace();
		}
		getLocalVersion(root + config.PATH_LOCAL_VER);
	}

	private static void copyAssets(AssetManager assets, String path, File dest) throws Exception {
		// AssetManager.list gives an empty array for a file. An empty or null listing is therefore
		// copied as a file, and a non-empty one is a folder whose entries are copied recursively
		// to the same relative paths under dest.
		String[] names = assets.list(path);
		if (names == null || names.length == 0) {
			dest.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(dest);
			out.write(readStream(assets.open(path)));
			out.close();
		} else {
			for (String name : names) {
				copyAssets(assets, path + "/" + name, new File(dest, name));
			}
		}
	}

	private static URLConnection open(URL url) throws Exception {
		URLConnection conn = url.openConnection();
		// Both timeouts are 10 seconds, so a stalled server makes the caller's connect or read
		// throw instead of waiting without end.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	/**
	 * Reads "<serverVer>,<serverURL>" from the server's version file into DroidGame.serverVer and
	 * DroidGame.serverURL; true when the server's version is above the local one.
	 */
	public static boolean compVersion(Context ctx) {
		String url = config.DEBUG ? config.PATH_DEBUG_SERVER_VER : config.SERVER_VALUE + config.PATH_LOCAL_SERVER_VER;
		try {
			// Example: the text "15,<base url>" gives serverVer 15 and serverURL that base, and
			// with localVer 12 the method returns true. Text without a comma throws on text[1],
			// and the method returns false.
			String[] text = new String(readStream(open(new URL(url)).getInputStream()), config.ENCODE_UTF).split(",");
			DroidGame.serverVer = Integer.parseInt(text[0].trim());
			DroidGame.serverURL = text[1].trim();
			return DroidGame.serverVer > DroidGame.localVer;
		} catch (Exception e) {
			Log.e(LOG_TAG, "version check failed: " + e);
			return false;
		}
	}

	private static Map<String, String> readMD5List(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text != null) {
			// Each "path,hash" line splits at its last comma, so a path may contain commas. A line
			// with no comma, or only a leading one, is skipped. A repeated path keeps the later
			// hash. Trimming also drops a trailing \r.
			for (String line : text.split("\n")) {
				int comma = line.lastIndexOf(',');
				if (comma > 0) {
					map.put(line.substring(0, comma).trim(), line.substring(comma + 1).trim());
				}
			}
		}
		return map;
	}

	/**
	 * The server's md5.dat first, then each file whose md5 differs from the local md5.dat or is new,
	 * each mapped to its place in the temp folder.
	 */
	public static Map<URL, File> getMD5FileList(Context ctx) {
		// LinkedHashMap keeps insertion order, so md5.dat is the first entry to download, before
		// the files it lists.
		Map<URL, File> map = new LinkedHashMap<URL, File>();
		File temp = new File(ctx.getFilesDir(), config.PATH_LOCAL_TEMP);
		try {
			// Needs serverURL from compVersion. The list is read here once for comparing and is
			// also queued as the first download.
			URL listUrl = new URL(DroidGame.serverURL + config.PATH_LOCAL_MD5_VER);
			map.put(listUrl, new File(temp, config.PATH_LOCAL_MD5_VER));
			Map<String, String> local = readMD5List(readFileData(config.ROOT_UPDATE + config.PATH_LOCAL_MD5_VER));
			Map<String, String> remote = readMD5List(new String(readStream(open(listUrl).getInputStream()),
					config.ENCODE_UTF));
			for (Map.Entry<String, String> entry : remote.entrySet()) {
				// local.get is null for a new file, and equalsIgnoreCase(null) is false, so new
				// files are queued. Hash case is ignored, so "AB12" matches "ab12".
				if (!entry.getValue().equalsIgnoreCase(local.get(entry.getKey()))) {
					map.put(new URL(DroidGame.serverURL + entry.getKey()), new File(temp, entry.getKey()));
				}
			}
		} catch (Exception e) {
			// A failure stops the scan and returns what was collected so far, possibly only the
			// list file.
			Log.e(LOG_TAG, "md5 list failed: " + e);
		}
		return map;
	}

	public static boolean downloadFile(URL url, File file, boolean append) {
		try {
			URLConnection conn = open(url);
			// Returns false for a non-200 status. It also returns false when the body length
			// differs from a declared Content-Length; -1 means none and skips that check. The body
			// is read fully before the file is opened, so a failed read leaves the file as it was.
			if (conn instanceof HttpURLConnection && ((HttpURLConnection) conn).getResponseCode() != 200) {
				return false;
			}
			byte[] data = readStream(conn.getInputStream());
			if (conn.getContentLength() >= 0 && data.length != conn.getContentLength()) {
				return false;
			}
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file, append);
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "download failed: " + url + " " + e);
			return false;
		}
	}

	public static void cutTempToBuild(Context ctx) {
		moveFiles(new File(ctx.getFilesDir(), config.PATH_LOCAL_TEMP), new File(config.ROOT_UPDATE));
	}

	// Moves every file of from to the same path under to, replacing, and removes from.
	private static void moveFiles(File from, File to) {
		// Subfolders recurse into the same path under to. A file's target is deleted first so that
		// the rename does not meet an existing file.
		File[] files = from.listFiles();
		if (files != null) {
			for (File f : files) {
				File target = new File(to, f.getName());
				if (f.isDirectory()) {
					moveFiles(f, target);
				} else {
					to.mkdirs();
					target.delete();
					f.renameTo(target);
				}
			}
		}
		// Runs after the children, so each emptied folder is removed on the way back, ending with
		// from itself. File.delete leaves a folder that still holds files.
		from.delete();
	}

	public static void updateVersionFile(Context ctx, String path, int ver) {
		try {
			OutputStream out = new FileOutputStream(path);
			// Writes only the bare number, e.g. "15", which getLocalVersion still reads as 15.
			// localVer changes only after the write succeeded.
			out.write(String.valueOf(ver).getBytes(config.ENCODE_UTF));
			out.close();
			DroidGame.localVer = ver;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void updateJsInfomation(Context ctx) {
		// Runs before verInfo is read into the script. The script calls displayVerInfo only if the
		// page defines it.
		DroidGame.updateInfoVer();
		if (ctx instanceof DroidGame) {
			((DroidGame) ctx).runJSOnMainThread("javascript:if(typeof displayVerInfo === 'function')displayVerInfo('"
					+ DroidGame.verInfo + "');");
		}
	}

	public static void saveStage() {
		// Stores serverVer, not a passed value.
		mPreferences.edit().putInt(KEY_STAGE, DroidGame.serverVer).commit();
	}

	public static boolean checkStage(int stage) {
		// With nothing saved, localVer is the default: stage 15 with localVer 12 gives true. After
		// saveStage with serverVer 15, checkStage(15) gives false.
		return stage > mPreferences.getInt(KEY_STAGE, DroidGame.localVer);
	}
}
