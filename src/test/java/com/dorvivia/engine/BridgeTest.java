/*
 * Drives the bridge between the page and native code in a launched GameActivity under Robolectric.
 * Calls arrive as js-call: URLs through the IfreeWebViewClient and as methods of the "droid"
 * JavaScript interface. Tests check native answers through the last URL loaded into the web view,
 * along with toasts and started activities. The @Before method launches a fresh game for every
 * test, and a test that changes a config flag sets it back.
 */
package com.dorvivia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.dorvivia.util.config;
import com.zalronex.dld.chs.bridetra.GameActivity;
import com.zalronex.dld.chs.bridetra.GameHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	private GameActivity game;
	private WebView wv;
	private IfreeWebViewClient client;

	@Before
	public void launch() throws Exception {
		game = GameHarness.launch();
		wv = game.getWebView();
		// Taken from the shadow so that tests call shouldOverrideUrlLoading and onPageFinished
		// directly, as the web view would.
		client = (IfreeWebViewClient) shadowOf(wv).getWebViewClient();
	}

	private String last() {
		return shadowOf(wv).getLastLoadedUrl();
	}

	/**
	 * Removes the intent from the queue, so the next call returns the following intent or null.
	 */
	private Intent started() {
		return shadowOf(game).getNextStartedActivity();
	}

	@Test
	public void jsCallReachesNativeCallAndUnknownCommandIsNotSupported() throws Exception {
		// A js-call: URL is consumed. "link" and an unknown command show the same toast, and the
		// unknown one also hides the loading panel.
		assertTrue(client.shouldOverrideUrlLoading(wv, "js-call:link"));
		assertEquals("NOT Supported in Current Version", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		client.shouldOverrideUrlLoading(wv, "js-call:noSuchCommand?x=1");
		assertEquals("NOT Supported in Current Version", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:pnlLoading.hide()", last());

		client.shouldOverrideUrlLoading(wv, "js-call:showReview");
		assertEquals("market://details?id=" + game.getPackageName(), started().getDataString());
		// Without an address, openBrower starts nothing. With one, it opens the address through
		// ACTION_VIEW.
		client.shouldOverrideUrlLoading(wv, "js-call:openBrower");
		assertNull(started());
		client.shouldOverrideUrlLoading(wv, "js-call:openBrower?http://127.0.0.1/news");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/news", view.getDataString());
	}

	@Test
	public void linksOpenTheInAppBrowser() throws Exception {
		// Plain https links and the brow and url commands all start BrowActivity, whose web view
		// loads the address after "?". A file: URL is not overridden.
		String[] urls = { "https://127.0.0.1/help", "js-call:brow?http://127.0.0.1/a", "js-call:url?http://127.0.0.1/b" };
		String[] shown = { "https://127.0.0.1/help", "http://127.0.0.1/a", "http://127.0.0.1/b" };
		for (int i = 0; i < urls.length; i++) {
			assertTrue(client.shouldOverrideUrlLoading(wv, urls[i]));
			Intent intent = started();
			assertEquals(BrowActivity.class.getName(), intent.getComponent().getClassName());
			BrowActivity brow = Robolectric.buildActivity(BrowActivity.class, intent).setup().get();
			WebView browView = (WebView) brow.findViewById(R.id.com_dorvivia_engine_browWebView);
			assertEquals(shown[i], shadowOf(browView).getLastLoadedUrl());
		}
		assertFalse(client.shouldOverrideUrlLoading(wv, "file:///other.html"));
	}

	@Test
	public void loginPageGetsSyscodeVersionAndFinishedCallback() throws Exception {
		// The history title selects the onPageFinished branch. "login" yields three scripts, the
		// last one ending in onWebviewFinished.
		shadowOf(wv).pushEntryToHistory("login");
		client.onPageFinished(wv, GameHarness.startPage());
		List<String> js = GameHarness.loadsUntil(wv, "onWebviewFinished");
		assertEquals(3, js.size());
		assertTrue(js.get(0).startsWith("javascript:var syscode = '" + Utils.getDeviceId(game) + "'; var sysmac = '"));
		assertFalse(js.get(0).contains("sysuser"));
		assertEquals("javascript:if(typeof displayVerInfo === 'function')displayVerInfo('" + DroidGame.verInfo + "');", js.get(1));

		// Without a third platform the page also gets a user; the game starts once only.
		config.ENABLE_THIRDPLATFORM = false;
		shadowOf(wv).pushEntryToHistory("login");
		client.onPageFinished(wv, GameHarness.startPage());
		config.ENABLE_THIRDPLATFORM = true;
		js = GameHarness.loadsUntil(wv, "onWebviewFinished");
		assertTrue(js.get(0).contains("var sysuser = '" + Utils.getDeviceId(game) + "'; var syspassword = 'password';"));
		// The game attaches its views later. The extra 3 seconds give a second start time to
		// happen before the parent is compared.
		GameHarness.waitFor(() -> wv.getParent().getParent() != null);
		GameHarness.idle(3000);
		assertEquals(wv.getParent().getParent(), game.findViewById(R.id.com_dorvivia_engine_frameLayout1));

		// An "avalon" title only sets the openfeint flag.
		shadowOf(wv).pushEntryToHistory("avalon");
		client.onPageFinished(wv, GameHarness.startPage());
		assertEquals("javascript:var openfeint=0;", last());
	}

	@Test
	public void makesignSignsTheAccountOrShowsInvalidParameter() throws Exception {
		String device = Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID);
		client.shouldOverrideUrlLoading(wv, "js-call:makesign?cb&ann&secret&friend&ann@example.com");
		assertEquals("javascript:cb('" + Utils.md5(device + ",ann,secret,ann@example.com,friend,SIGN_KEY_PLACEHOLDER") + "');", last());
		// 32 characters, the length of an MD5 hex string.
		assertEquals(32, last().length() - "javascript:cb('');".length());

		// Too few arguments make the page show the invalid-parameter string instead of calling
		// back.
		client.shouldOverrideUrlLoading(wv, "js-call:makesign?cb");
		assertEquals("javascript:showInfo('" + game.getString(R.string.com_dorvivia_engine_invalid_parameter) + "');", last());
	}

	@Test
	public void droidBridgeKeepsPageStateAndMutes() throws Exception {
		Object droid = shadowOf(wv).getJavascriptInterface("droid");
		NativeCall nc = game.mNativeCall;
		GameHarness.call(droid, "setPayment", "ann", "6", "ref", "BRIDETRA_NATIVE");
		assertEquals("BRIDETRA_NATIVE", nc.payment_channel);
		// With three arguments, the earlier channel is kept.
		GameHarness.call(droid, "setPayment", "bob", "9", "ref2");
		assertEquals("bob,9,ref2,BRIDETRA_NATIVE", nc.payment_user + "," + nc.payment_gross + "," + nc.payment_refercode + "," + nc.payment_channel);
		GameHarness.call(droid, "setCurrentView", "f_city.html");
		assertEquals("f_city.html", nc.currentView);
		GameHarness.call(droid, "setUser", "ann");
		assertEquals("ann", nc.currentUser);
		assertEquals("qq", GameHarness.call(droid, "getClientCode"));
		assertEquals(true, GameHarness.call(droid, "isAssetsCopied"));

		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		GameHarness.call(droid, "setMute", true);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		GameHarness.call(droid, "setMute", false);
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

		// If exit ends in an exception, its cause must be NoSuchMethodError. The activity must be
		// finishing in both cases.
		try {
			GameHarness.call(droid, "exit");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof NoSuchMethodError);
		}
		assertTrue(game.isFinishing());
	}

	@Test
	public void nativeLoadFileGivesBootScriptAndFilesOfTheBuild() throws Exception {
		Object droid = shadowOf(wv).getJavascriptInterface("droid");
		// Built from the language and product values, not read from the build folder.
		assertEquals("window._l='en';window._p='bridetra';", GameHarness.call(droid, "nativeLoadFile", "data/boot.js"));
		write("sub.html", "<div>sub</div>");
		assertEquals("<div>sub</div>", GameHarness.call(droid, "nativeLoadFile", "sub.html"));

		write("data/game.js", "c2VjcmV0");
		wv.loadUrl("about:blank");
		// The call runs off the main thread and returns null at once. The showInfo error appears
		// only after the main looper idles, so it was posted.
		assertNull(GameHarness.callOnBridgeThread(droid, "nativeLoadFile", "data/game.js"));
		assertEquals("about:blank", last());
		GameHarness.idle(0);
		assertTrue(last().startsWith("javascript:showInfo(' load file data/game.js"));
		GameHarness.call(droid, "setCurrentView", "x");
		wv.loadUrl("about:blank");
		// A path climbing out with ".." gives null and loads nothing into the web view.
		assertNull(GameHarness.call(droid, "nativeLoadFile", "../shared_prefs/config.xml"));
		assertEquals("about:blank", last());
	}

	/**
	 * Writes under ROOT_UPDATE, where nativeLoadFile found sub.html.
	 */
	private static void write(String path, String text) throws Exception {
		File file = new File(config.ROOT_UPDATE, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
