/*
 * Tests the game activity's paycenter bridge. Page requests arrive as js-call: URLs through the
 * web view client, and results return as javascript:onPaycenterCallback(...) scripts loaded into
 * the web view. The @Before method launches a fresh activity and stores the web view and client
 * that the helpers share. pay and callback step the main looper until the callback script appears.
 * One test serves orders from a local GameServer and points Paycenter.KEY_URL at it. Tests that
 * change static state (KEY_URL, ENABLE_PAYCENTER, the plug-in list) set it back before they end.
 */
package com.dorvivia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.dorvivia.util.config;
import com.sun.net.httpserver.HttpServer;
import com.welteno.IPayPlugin;
import com.welteno.IPayPluginCallback;
import com.welteno.Paycenter;
import com.zalronex.dld.chs.bridetra.GameActivity;
import com.zalronex.dld.chs.bridetra.GameHarness;

import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Gives each test an empty root directory, which GameServer serves files from.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private GameActivity game;
	private WebView wv;
	private IfreeWebViewClient client;

	@Before
	public void launch() throws Exception {
		game = GameHarness.launch();
		wv = game.getWebView();
		// The cast lets the tests call shouldOverrideUrlLoading directly, just as the WebView
		// would for a js-call: URL.
		client = (IfreeWebViewClient) shadowOf(wv).getWebViewClient();
	}

	/**
	 * Reads a private String field from the instance Paycenter.getInstance returns, so a test can
	 * check what initpaycenter stored; a field of another type fails the cast.
	 */
	private static String field(String name) throws Exception {
		Field f = Paycenter.class.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(Paycenter.getInstance(null));
	}

	private String pay(String params) throws Exception {
		// The web view is reset first so that loadsUntil records the next script even when it
		// equals the URL already loaded.
		wv.loadUrl("about:blank");
		client.shouldOverrideUrlLoading(wv, "js-call:paycenter?" + params);
		List<String> js = GameHarness.loadsUntil(wv, "onPaycenterCallback");
		// The last recorded URL is the first one containing onPaycenterCallback; if none arrives,
		// the list may be empty and get(-1) throws.
		return js.get(js.size() - 1);
	}

	/** The plug-in's callback as it comes, off the main thread: the first script it runs in the page. */
	private String callback(final String params) throws Exception {
		new Thread(new Runnable() {
			public void run() {
				game.onPaycenterCallback(params);
			}
		}).start();
		// get(0) is used rather than the last entry, so any script that loads before the
		// callback's own is returned and fails the caller's assertEquals.
		return GameHarness.loadsUntil(wv, "onPaycenterCallback(" + params).get(0);
	}

	private static int charges() {
		// Launch leaves two DkPlatform log lines (init and orientation, as PlatformTest shows),
		// and each line after them counts as one charge; for example, 3 lines gives 1.
		return ShadowLog.getLogsForTag("DkPlatform").size() - 2;
	}

	@Test
	public void paymentGoesThroughOrderToChargeAndReportsUnpaid() throws Exception {
		HttpServer server = GameServer.start(folder.getRoot(), 18080);
		try {
			// The query supplies user id, name and language only; the assertion shows that product
			// and syscode come from the game itself.
			client.shouldOverrideUrlLoading(wv, "js-call:initpaycenter?user_id=7&user_name=ann&lng=fr");
			assertEquals("7,ann,fr,bridetra," + Utils.getSyscode(game),
					field("uid") + "," + field("uname") + "," + field("lng") + "," + field("product") + "," + field("syscode"));
			// A price of 6 on the native channel is charged, yet the page is still told fail with
			// an empty message.
			assertEquals("javascript:onPaycenterCallback({event:'pay',result:'fail',message:''})",
					pay("channel_id=BRIDETRA_NATIVE&price=6&title=Gems"));
			// Index 2 is the first log line after startup, in the form "charge", a number, the
			// title and the price.
			assertTrue(ShadowLog.getLogsForTag("DkPlatform").get(2).msg.matches("charge \\d+ Gems 6"));

			// No order: a price of 0, an empty answer, an unreachable server.
			pay("channel_id=BRIDETRA_NATIVE&price=0&title=Gems");
			new File(folder.getRoot(), "empty/channels/bridetra").mkdirs();
			// An empty pay.php lets a request under the /empty base get an empty answer.
			new File(folder.getRoot(), "empty/channels/bridetra/pay.php").createNewFile();
			Paycenter.KEY_URL = "http://127.0.0.1:18080/empty";
			pay("price=6&title=Gems");
			// Nothing listens on 18081, so the order request fails to connect.
			Paycenter.KEY_URL = "http://127.0.0.1:18081";
			pay("price=6&title=Gems");
			// Four pay calls were made, and only the first, with a price of 6 and a reachable,
			// non-empty server, reached charge.
			assertEquals(1, charges());
		} finally {
			server.stop(0);
			// KEY_URL is static, so it goes back to the 18080 address other tests expect.
			Paycenter.KEY_URL = "http://127.0.0.1:18080";
		}
	}

	@Test
	public void missingDetailsDisabledPaycenterAndResults() throws Exception {
		// Without user_name the call is rejected with the null params message.
		client.shouldOverrideUrlLoading(wv, "js-call:initpaycenter?user_id=7&lng=fr");
		assertEquals("javascript:showInfo(' error: null params ');", shadowOf(wv).getLastLoadedUrl());
		// The droid bridge calls in on the page's own thread: the script waits for the main one.
		wv.loadUrl("about:blank");
		// The droid interface runs on its own thread and must post the script; the URL only
		// changes once idle(0) runs the main looper.
		GameHarness.callOnBridgeThread(shadowOf(wv).getJavascriptInterface("droid"), "initpaycenter", "user_id=7&lng=fr");
		assertEquals("about:blank", shadowOf(wv).getLastLoadedUrl());
		GameHarness.idle(0);
		assertEquals("javascript:showInfo(' error: null params ');", shadowOf(wv).getLastLoadedUrl());

		config.ENABLE_PAYCENTER = false;
		// With the paycenter disabled, a pay request shows a toast, and initpaycenter only hides
		// the loading panel.
		client.shouldOverrideUrlLoading(wv, "js-call:paycenter?price=6");
		assertEquals("NOT Supported in Current Version", ShadowToast.getTextOfLatestToast());
		wv.loadUrl("about:blank");
		client.shouldOverrideUrlLoading(wv, "js-call:initpaycenter?user_id=7&user_name=ann");
		// The flag is restored before the assertion, so a failure cannot leave it false for later
		// tests.
		config.ENABLE_PAYCENTER = true;
		assertEquals("javascript:pnlLoading.hide()", shadowOf(wv).getLastLoadedUrl());

		String success = "javascript:resyncUserInfo();showInfo('" + game.getString(R.string.com_dorvivia_engine_pp_payment_success) + "');";
		// A callback with result 'sucess' leads to resyncUserInfo followed by the success message.
		assertEquals(success, callback("{event:'pay',result:'sucess'}"));
		// The failure message is HTML-escaped and put in braces after a <br>: "<b>it's" becomes "{
		// &lt;b&gt;it&#39;s }".
		assertEquals("javascript:showInfo('" + game.getString(R.string.com_dorvivia_engine_pp_payment_failed) + " <br> { &lt;b&gt;it&#39;s }');",
				callback("{event:'pay',result:'fail',message:\"<b>it's\"}"));
		// Activity results with the payment request code load the same failure and success scripts
		// without going through a plug-in callback.
		game.onActivityResult(DroidGame.PAYMENT_ACTIVITY_REQUESTCODE, DroidGame.PAYMENT_FAILED_RESULTCODE, null);
		assertEquals("javascript:showInfo('" + game.getString(R.string.com_dorvivia_engine_pp_payment_failed) + "');", shadowOf(wv).getLastLoadedUrl());
		game.onActivityResult(DroidGame.PAYMENT_ACTIVITY_REQUESTCODE, DroidGame.PAYMENT_SECCESS_RESULTCODE, null);
		assertEquals(success, shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void paycenterHandsLifecycleOnToPlugins() throws Exception {
		final StringBuilder calls = new StringBuilder();
		// A stub plug-in that records only resume, pause, finish and activity results, so the
		// expected string lists exactly the calls forwarded to it.
		IPayPlugin plugin = new IPayPlugin() {
			public void initPayPlugin(String params) {}
			public void startPlatform(Context ctx, IPayPluginCallback callback, int orient) {}
			public void onResume() { calls.append("resume,"); }
			public void onPayCenterResume() {}
			public void onPayCenterPause() {}
			public void onPause() { calls.append("pause,"); }
			public void finishPlatform() { calls.append("finish,"); }
			public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.append("result " + requestCode + ","); }
			public void launch(String params) {}
			public int getNativeSupportBitPos() { return 0; }
			public String getChannelId() { return "TEST"; }
		};
		game.mPaycenter.payPlugins.add(plugin);
		try {
			// pause and resume give "pause,resume,"; pause, stop and destroy give only
			// "pause,finish,", because stop is not recorded.
			GameHarness.controller.pause().resume();
			game.onActivityResult(9, 0, null);
			GameHarness.controller.pause().stop().destroy();
			assertEquals("pause,resume,result 9,pause,finish,", calls.toString());
		} finally {
			// Removed in finally so the stub cannot linger in the plug-in list if an assertion
			// fails.
			game.mPaycenter.payPlugins.remove(plugin);
		}
	}
}
