/*
 * Tests the third-platform bridge, the handling of platform callbacks, and analytics tracking. api
 * sends an applyThirdPlatformAPI js-call carrying JSON and returns the URL the web view loaded
 * after 100 ms of main-looper time. logs reads back what DkPlatform and the analytics SDK logged
 * under a tag. The last test builds a LogTrack on a daemon thread with faked resources and checks
 * that construction returns within 10 seconds when the named tracker class cannot be loaded.
 */
package com.dorvivia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.webkit.WebView;

import com.bridetra.platform.DkPlatform;
import com.bridetra.platform.PlatformBrideTra;
import com.bridetra.platform.entry.DkBaseUserInfo;
import com.dorvivia.util.LogTrack;
import com.dorvivia.util.LogTrackImpl;
import com.zalronex.dld.chs.bridetra.GameActivity;
import com.zalronex.dld.chs.bridetra.GameHarness;
import com.zalronex.tapplay.tracker.MTATracker;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	private static String api(GameActivity game, String api) throws Exception {
		WebView wv = game.getWebView();
		// about:blank is returned unchanged when a call loads nothing, as the unknown-api check
		// relies on.
		wv.loadUrl("about:blank");
		((IfreeWebViewClient) shadowOf(wv).getWebViewClient()).shouldOverrideUrlLoading(wv,
				"js-call:applyThirdPlatformAPI?{\"api\":\"" + api + "\",\"param\":\"p\"}");
		// Advances the main looper so posted or delayed replies from the platform reach the web
		// view.
		GameHarness.idle(100);
		return shadowOf(wv).getLastLoadedUrl();
	}

	private static List<String> logs(String tag) {
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			msgs.add(item.msg);
		}
		return msgs;
	}

	@Test
	public void thirdPlatformLogsInAndReportsEachCodeToThePage() throws Exception {
		GameActivity game = GameHarness.launch();
		assertTrue(game.mThirdPlatform.tpImpl instanceof PlatformBrideTra);
		// Launch logs exactly these two lines, with the app id, key and secret, then the
		// orientation.
		assertEquals("[init ONLINE_Game appId=10001 appKey=bridetra-key appSecret=bridetra-secret, orientation 0]", logs("DkPlatform").toString());

		String page = "javascript:onThirdPlatformCallback({event:'login',result:";
		// Before any result is set, login reports fail with a fixed message.
		assertEquals(page + "'fail',message:'取消登录'})", api(game, "login"));
		try {
			// Code 1021 with user info gives success carrying its uid and sid, 1102 gives fail
			// with a network message, and an unknown code such as 42 gives fail with no message.
			DkPlatform.getInstance().setLoginResult(1021, new DkBaseUserInfo("u7", "s9"));
			assertEquals(page + "'success',uid:'u7',sid:'s9'})", api(game, "login"));
			DkPlatform.getInstance().setLoginResult(1102, null);
			assertEquals(page + "'fail',message:'网络异常，请稍候重试！'})", api(game, "login"));
			DkPlatform.getInstance().setLoginResult(42, null);
			assertEquals(page + "'fail'})", api(game, "login"));
		} finally {
			// The DkPlatform singleton keeps its login result across tests, so it is set back to
			// 1106.
			DkPlatform.getInstance().setLoginResult(1106, null);
		}
		// A logout raised by the platform, with no page call, reaches the page as a login event
		// with result 'cancel'.
		DkPlatform.getInstance().dkLogout();
		GameHarness.idle(100);
		assertEquals(page + "'cancel'})", shadowOf(game.getWebView()).getLastLoadedUrl());

		api(game, "enterPlatform");
		// Index 2 follows the two startup lines, so enterPlatform logged exactly one line.
		assertEquals("account screen", logs("DkPlatform").get(2));
		assertEquals("about:blank", api(game, "noSuchApi"));
	}

	@Test
	public void platformCallbackExitsForcesUpdateOrReachesPage() throws Exception {
		GameActivity game = GameHarness.launch();
		// Text that is not JSON is passed to the page callback as it is.
		game.onThirdPlatformCallback("not json");
		GameHarness.idle(100);
		assertEquals("javascript:onThirdPlatformCallback(not json)", shadowOf(game.getWebView()).getLastLoadedUrl());

		// A forced update opens the update dialog, and its positive button exits the game.
		game.onThirdPlatformCallback("{event:'update',force:'true'}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.com_dorvivia_engine_dialog_update_message), shadowOf(dialog).getMessage());
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			GameHarness.idle(100);
		} catch (NoSuchMethodError e) {
			// exitGame: finish(), then System.runFinalizersOnExit, which JDK 17 no longer has.
		}
		assertTrue(game.isFinishing());

		game = GameHarness.launch();
		try {
			// EXIT_GAME finishes the activity at once, with no dialog.
			game.onThirdPlatformCallback("{event:'EXIT_GAME'}");
		} catch (NoSuchMethodError e) {
			// as above
		}
		assertTrue(game.isFinishing());
	}

	@Test
	public void analyticsStartsWithAppContextAndTracksPageActions() throws Exception {
		final List<String> tracked = new ArrayList<String>();
		// Appended to the static tracker list to capture trackAction calls; every other hook does
		// nothing.
		LogTrackImpl recorder = new LogTrackImpl() {
			public void initLogTrack(String params) {}
			public void startLogTrack(Context ctx) {}
			public void onStart() {}
			public void onResume() {}
			public void onPause() {}
			public void onStop() {}
			public void trackAction(LogTrack.EnumEvent eventid, Map<String, String> params, String type) {
				tracked.add(eventid + " " + params);
			}
		};
		GameActivity game = GameHarness.launch();
		assertTrue(LogTrack.logTrackList.get(0) instanceof MTATracker);
		// The SDK is started with the Application, not the activity, which is why the logged class
		// is android.app.Application.
		assertTrue(logs("MtaSDK").contains("startStatService android.app.Application 1.6.2"));
		GameHarness.controller.pause();
		assertTrue(logs("MtaSDK").contains("onPause " + GameActivity.class.getName()));
		GameHarness.controller.resume();
		assertTrue(logs("MtaSDK").contains("onResume " + GameActivity.class.getName()));

		LogTrack.logTrackList.add(recorder);
		try {
			WebView wv = game.getWebView();
			IfreeWebViewClient client = (IfreeWebViewClient) shadowOf(wv).getWebViewClient();
			// The query is an event name, optionally followed by & and JSON; an unknown name is
			// dropped and missing JSON gives an empty map, hence "[Login {uid=7}, levelUp {}]".
			client.shouldOverrideUrlLoading(wv, "js-call:actionTrack?Login&{\"uid\":\"7\"}");
			client.shouldOverrideUrlLoading(wv, "js-call:actionTrack?noSuchEvent&{}");
			client.shouldOverrideUrlLoading(wv, "js-call:actionTrack?levelUp");
			assertEquals("[Login {uid=7}, levelUp {}]", tracked.toString());
		} finally {
			// logTrackList is static, so the recorder is removed even when an assertion fails.
			LogTrack.logTrackList.remove(recorder);
		}
	}

	@Test
	public void trackerThatCannotLoadDoesNotHangStartup() throws Exception {
		final XmlPullParser pull = Xml.newPullParser();
		// A one-entry tracker list naming a class that does not exist.
		pull.setInput(new StringReader("<logtrack><string name=\"logtrack\" value=\"no.such.Tracker\"/></logtrack>"));
		// The proxy turns the pull parser into an XmlResourceParser by forwarding each call to the
		// method of the same name and parameter types; close gets null because XmlPullParser has
		// no close method to forward to.
		final XmlResourceParser xml = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { XmlResourceParser.class },
				(proxy, m, args) -> m.getName().equals("close") ? null : XmlPullParser.class.getMethod(m.getName(), m.getParameterTypes()).invoke(pull, args));
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		// Resources that resolve any identifier to 1 and return the proxy for any XML, so LogTrack
		// reads the inline list.
		final Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					public int getIdentifier(String name, String type, String pkg) {
						return 1;
					}

					public XmlResourceParser getXml(int id) {
						return xml;
					}
				};
			}
		};
		// The constructor is private, so it is opened by reflection.
		final Constructor<LogTrack> create = LogTrack.class.getDeclaredConstructor(Context.class);
		create.setAccessible(true);
		FutureTask<LogTrack> task = new FutureTask<LogTrack>(() -> create.newInstance(ctx));
		Thread thread = new Thread(task);
		// As a daemon, a hung constructor thread cannot keep the JVM alive after the test fails.
		thread.setDaemon(true);
		thread.start();
		// A hang ends in TimeoutException after 10 seconds; an exception thrown by the constructor
		// comes out as ExecutionException; either fails the test.
		task.get(10, TimeUnit.SECONDS);
	}
}
