/*
 * Tests game features reached from the page or the system: scheduled messages and their
 * notifications, the back key, contact picking, the video plug-in, screen-lock pausing and the
 * Ejecta layout. Each test launches its own GameActivity through GameHarness. Effects are read
 * from Robolectric shadows: alarms, notifications, dialogs, started activities and the last URL in
 * the web view.
 */
package com.dorvivia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvivia.util.config;
import com.impactjs.ejecta.EjectaGLSurfaceView;
import com.zalronex.dld.chs.bridetra.GameActivity;
import com.zalronex.dld.chs.bridetra.GameHarness;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameFeaturesTest {

	/**
	 * Makes ActivityManager list one process for this package, so Utils.isAppOnForeground answers
	 * from the flag given.
	 */
	private static void appInForeground(Context ctx, boolean foreground) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), 1, null);
		info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	@Test
	public void messagesScheduleAlarmsAndReceiverNotifiesInBackground() throws Exception {
		GameActivity game = GameHarness.launch();
		Object droid = shadowOf(game.getWebView()).getJavascriptInterface("droid");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		long before = System.currentTimeMillis();
		// A delay of 60000 ms from now. The trigger time must fall within 60000 ms after the times
		// read before and after the call.
		GameHarness.call(droid, "putMessage", 60000L, 7, "Your troops are ready");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		// An absolute time as text. The second alarm fires at exactly that value.
		GameHarness.call(droid, "putMessageWithUTC", "1900000000000", "8", "Castle built");
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertEquals(1900000000000L, alarms.getScheduledAlarms().get(1).triggerAtTime);
		// A non-numeric delay schedules nothing, and cancelling id 8 removes the absolute-time
		// alarm, leaving one alarm.
		GameHarness.call(droid, "putMessage", "soon", "9", "ignored");
		GameHarness.call(droid, "cancelMessage", 8);
		assertEquals(1, alarms.getScheduledAlarms().size());

		// The first alarm's intent is replayed straight into the receiver.
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		appInForeground(game, true);
		new MessageBroadcastReceiver().onReceive(game, intent);
		// In the foreground no notification is posted. In the background one is posted under id 7,
		// the id given to putMessage.
		assertEquals(0, shadowOf(nm).size());
		appInForeground(game, false);
		new MessageBroadcastReceiver().onReceive(game, intent);
		Notification n = shadowOf(nm).getNotification(7);
		assertEquals(R.layout.layout_notify, n.contentView.getLayoutId());
		View content = n.contentView.apply(game, new FrameLayout(game));
		assertEquals(game.getString(R.string.app_name), ((TextView) content.findViewById(R.id.tv_nf_title)).getText().toString());
		assertEquals("Your troops are ready", ((TextView) content.findViewById(R.id.tv_nf_text)).getText().toString());
		assertEquals(GameActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// With this extra the receiver shows a dialog, and its positive button starts an intent
		// resolving to GameActivity.
		intent.putExtra(MessageBroadcastReceiver.EXTRA_SHOW_DIALOG, true);
		new MessageBroadcastReceiver().onReceive(game, intent);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHarness.idle(100);
		Intent start = shadowOf(game.getApplication()).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getPackageManager().resolveActivity(start, 0).activityInfo.name);
	}

	/**
	 * Sets the page title and current view, then sends a back key down. Returns whether onKeyDown
	 * consumed the key.
	 */
	private static boolean back(GameActivity game, String title, String view) {
		shadowOf(game.getWebView()).pushEntryToHistory(title);
		game.mNativeCall.currentView = view;
		return game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyFollowsThePageAndOffersShortcutOnce() throws Exception {
		GameActivity game = GameHarness.launch();
		WebView wv = game.getWebView();
		// On "start" with f_city.html, back asks the page to confirm exit with the native string
		// and also offers a home-screen shortcut.
		assertTrue(back(game, "start", "f_city.html"));
		assertEquals("javascript:showYesNo('" + game.getString(R.string.com_dorvivia_engine_sure_to_exit_game)
				+ "',function(){droid.exit();});", shadowOf(wv).getLastLoadedUrl());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHarness.idle(100);
		// Accepting the offer broadcasts the launcher's install-shortcut intent with the app name
		// and icon.
		Intent shortcut = shadowOf(game.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(game.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(game.getResources().getResourceName(R.drawable.icon), icon.resourceName);

		assertTrue(back(game, "main", ""));
		assertEquals("javascript:showYesNo(LNG.CONFIRM_EXIT,function(){droid.exit();});", shadowOf(wv).getLastLoadedUrl());
		// The latest dialog is still the first offer, so the shortcut is offered only once.
		assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
		// "Emross" returns to the city view. An unknown title is not consumed.
		assertTrue(back(game, "Emross", ""));
		assertEquals("javascript:showCity();", shadowOf(wv).getLastLoadedUrl());
		assertFalse(back(game, "other", ""));
		try {
			// "login" exits the game.
			back(game, "login", "");
		} catch (NoSuchMethodError e) {
			// exitGame: finish(), then System.runFinalizersOnExit, which JDK 17 no longer has.
		}
		assertTrue(game.isFinishing());
	}

	/**
	 * Answers by path substring. A contact query gives one row with id 7, a name containing an
	 * apostrophe and has_phone_number "1". Phones give two numbers and emails give one address.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String selection, String[] a, String s) {
			String path = uri.getPath();
			MatrixCursor c = new MatrixCursor(path.contains("phones") || path.contains("emails")
					? new String[] { "data1" } : new String[] { "_id", "display_name", "has_phone_number" });
			if (path.contains("phones")) {
				c.addRow(new Object[] { "555-0100" });
				c.addRow(new Object[] { "555-0199" });
			} else if (path.contains("emails")) {
				c.addRow(new Object[] { "ann@example.com" });
			} else {
				c.addRow(new Object[] { 7, "Ann O'Neil", "1" });
			}
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void addressPicksContactAndSendsNumbersOrEmails() throws Exception {
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.android.contacts";
		Robolectric.buildContentProvider(Contacts.class).create(info);
		GameActivity game = GameHarness.launch();
		WebView wv = game.getWebView();
		IfreeWebViewClient client = (IfreeWebViewClient) shadowOf(wv).getWebViewClient();
		// The "sms" parameter asks for phone numbers. The result arrives with code -1,
		// Activity.RESULT_OK.
		client.shouldOverrideUrlLoading(wv, "js-call:address?sms");
		Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Intent picked = new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7"));
		game.onActivityResult(DroidGame.CONTACT_ACTIVITY_REQUESTCODE, -1, picked);
		// The page gets the last of the two numbers. The apostrophe is escaped with a backslash so
		// the JavaScript string stays closed.
		assertEquals("javascript:addsms('Ann O\\'Neil','555-0199');", shadowOf(wv).getLastLoadedUrl());

		// Holds the address command's parameter. "email" makes the same pick call addemail.
		game.mNativeCall.params = "email";
		game.onActivityResult(DroidGame.CONTACT_ACTIVITY_REQUESTCODE, -1, picked);
		assertEquals("javascript:addemail('Ann O\\'Neil','ann@example.com');", shadowOf(wv).getLastLoadedUrl());

		// A null result intent ends in a toast naming NullPointerException.
		game.onActivityResult(DroidGame.CONTACT_ACTIVITY_REQUESTCODE, -1, null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("NullPointerException"));
	}

	@Test
	public void videoPluginPlaysFileAndReportsResult() throws Exception {
		GameActivity game = GameHarness.launch();
		WebView wv = game.getWebView();
		// Only intro.mp4 exists under ROOT_UPDATE.
		new File(config.ROOT_UPDATE, "intro.mp4").createNewFile();
		String[] files = { "intro.mp4", "missing.mp4" };
		String[] results = { "callbackSuccess('v0'", "callbackError('v1',{status:2,message:\"文件不存在\"" };
		for (int i = 0; i < files.length; i++) {
			// A "gap:" default value carries a plug-in call as service, action and callback id,
			// with the file list as the message. Callback ids are v0 and v1.
			shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "", "[\"" + files[i] + "\"]", "gap:[\"VideoPlugin\",\"play\",\"v" + i + "\"]", null);
			final GameActivity g = game;
			// VideoActivity is started later, so the test waits for it.
			GameHarness.waitFor(() -> shadowOf(g).peekNextStartedActivityForResult() != null);
			Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
			assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
			VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
			// The activity finishes at once only for the missing file.
			assertEquals(i == 1, video.isFinishing());
			// Its result code goes back to the game. The page then gets callbackSuccess, or
			// callbackError with status 2, under the same id.
			shadowOf(game).receiveResult(intent, shadowOf(video).getResultCode(), null);
			GameHarness.idle(100);
			assertTrue(shadowOf(wv).getLastLoadedUrl(), shadowOf(wv).getLastLoadedUrl().contains(results[i]));
		}
	}

	@Test
	public void screenLockKeepsGamePausedUntilUserPresentAndDestroyMutes() throws Exception {
		GameActivity game = GameHarness.launch();
		WebView wv = game.getWebView();
		// After screen-off, a pause and resume cycle still leaves the game reporting pause. Only
		// user-present resumes it.
		game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		GameHarness.idle(100);
		GameHarness.controller.pause().resume();
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("'pause'"));
		game.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		GameHarness.idle(100);
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("'resume'"));

		// Destroy mutes music and unregisters the screen-off receiver.
		GameHarness.controller.pause().stop().destroy();
		assertTrue(((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(game.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
	}

	@Test
	public void ejectaViewSitsUnderTransparentWebView() throws Exception {
		// A static flag, set back in finally so that other tests run without Ejecta.
		config.ENABLE_EJECTA = true;
		try {
			GameActivity game = GameHarness.launch();
			ViewGroup main = (ViewGroup) game.findViewById(R.id.com_dorvivia_engine_frameLayout1);
			// The Ejecta view is the first child, drawn underneath, at ejectaWidth. After the page
			// finishes, the web view's container is the second child, and its background is 0,
			// fully transparent.
			assertTrue(main.getChildAt(0) instanceof EjectaGLSurfaceView);
			assertEquals(DroidGame.ejectaWidth, main.getChildAt(0).getLayoutParams().width);
			GameHarness.pageFinished(game);
			assertEquals(game.EjectaView, main.getChildAt(0));
			assertEquals(game.getWebView().getParent(), main.getChildAt(1));
			assertEquals(0, shadowOf(game.getWebView()).getBackgroundColor());
			GameHarness.controller.pause().stop().destroy();
		} finally {
			config.ENABLE_EJECTA = false;
		}
	}
}
