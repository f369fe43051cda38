/*
 * Tests the installer for the bundled build and the hot updater. serve writes a version directory
 * with its md5.dat list under the temp folder, points md5ver.dat at it, and starts one GameServer
 * per test, which @After stops. Assertions compare files under config.ROOT_UPDATE, the installed
 * build, with what was bundled or served. Updates are driven through launch, mUpdate.update(), the
 * UpdatePlugin prompt bridge and the updateStage and sysupdate js-calls.
 */
package com.dorvivia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.dorvivia.util.config;
import com.sun.net.httpserver.HttpServer;
import com.zalronex.dld.chs.bridetra.GameActivity;
import com.zalronex.dld.chs.bridetra.GameHarness;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Started on the first serve call; later calls only rewrite files that the running server
	 * already serves.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		// Stays null in tests that never call serve.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves version ver: files given as path, content pairs, listed in its md5.dat with their md5 (or "missing"). */
	private void serve(int ver, String... files) throws Exception {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < files.length; i += 2) {
			// Null content lists the file with "missing" as its md5 and writes no file, so
			// downloading it fails.
			String md5 = files[i + 1] == null ? "missing" : Utils.md5(files[i + 1]);
			if (files[i].equals("start.html")) {
				// start.html is listed with the md5 of the bundled copy, whatever content was
				// passed for it.
				md5 = Utils.md5(read(new File("src/main/assets/build/start.html")));
			}
			// Each list line is "path,md5".
			list.append(files[i]).append(',').append(md5).append('\n');
			if (files[i + 1] != null) {
				write(new File(folder.getRoot(), ver + "/" + files[i]), files[i + 1]);
			}
		}
		write(new File(folder.getRoot(), ver + "/md5.dat"), list.toString());
		write(new File(folder.getRoot(), "md5ver.dat"), ver + ",http://127.0.0.1:18080/" + ver + "/");
		if (server == null) {
			server = GameServer.start(folder.getRoot(), 18080);
		}
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static String build(String path) throws Exception {
		return read(new File(config.ROOT_UPDATE, path));
	}

	@Test
	public void bundledBuildInstalledOnFirstLaunchAndAgainWhenNewer() throws Exception {
		// The first launch installs the bundle, so ver.dat reads "1".
		GameHarness.launch();
		assertEquals("1", build("ver.dat"));
		write(new File(config.ROOT_UPDATE, "start.html"), "changed");
		// The installed version is not older than the bundle, so a second launch keeps the local
		// edit.
		GameHarness.launch();
		assertEquals("changed", build("start.html"));

		// With ver.dat at 0 the bundle counts as newer, so the next launch reinstalls it over the
		// edit and localVer becomes 1.
		write(new File(config.ROOT_UPDATE, "ver.dat"), "0");
		GameHarness.launch();
		assertEquals(read(new File("src/main/assets/build/start.html")), build("start.html"));
		assertEquals(1, DroidGame.localVer);
	}

	@Test
	public void hotUpdateAtStartFetchesChangedFilesAndPromptsRestart() throws Exception {
		// start.html keeps its md5, so the server's other copy is not fetched.
		serve(2, "start.html", "server copy", "js/game.js", "var v = 2;");
		final GameActivity game = GameHarness.launch();
		// The restart dialog is the sign that the startup update has finished.
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals("var v = 2;", build("js/game.js"));
		assertFalse(build("start.html").contains("server copy"));
		// The version and md5.dat are replaced with the server's, and the temporary download
		// directory is gone afterwards.
		assertEquals("2", build("ver.dat"));
		assertEquals(read(new File(folder.getRoot(), "2/md5.dat")), build("md5.dat"));
		assertTrue(DroidGame.verInfo.endsWith("-2"));
		assertFalse(new File(game.getFilesDir(), config.PATH_LOCAL_TEMP).exists());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.com_dorvivia_engine_content_update), shadowOf(dialog).getMessage());
		// Accepting the restart reloads the start page.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameHarness.idle(100);
		assertEquals(GameHarness.startPage(), shadowOf(game.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void failedDownloadLeavesBuildAsItWas() throws Exception {
		GameActivity game = GameHarness.launch();
		String md5 = build("md5.dat");
		// js/gone.js cannot be fetched, so update returns false and none of it, not even the
		// fetched game.js, reaches the build.
		serve(2, "js/game.js", "var v = 2;", "js/gone.js", null);
		assertFalse(game.mUpdate.update());
		assertEquals("1", build("ver.dat"));
		assertEquals(md5, build("md5.dat"));
		assertFalse(new File(config.ROOT_UPDATE, "js/game.js").exists());
	}

	@Test
	public void updateNotDueFetchesNothingAndPluginAnswersZero() throws Exception {
		GameActivity game = GameHarness.launch();
		// The served version equals the installed one, so nothing is fetched and no temporary
		// directory is made.
		serve(1, "js/game.js", "var v = 1;");
		assertFalse(game.mUpdate.update());
		assertFalse(new File(game.getFilesDir(), config.PATH_LOCAL_TEMP).exists());

		// When no update is due, the plug-in sends only one script: an error callback with message
		// "0".
		List<String> js = updateBuild(game, "cb0");
		assertEquals(1, js.size());
		assertTrue(js.get(0).contains("cordova.callbackError('cb0',{status:1,message:\"0\""));
	}

	private static List<String> updateBuild(GameActivity game, String callbackId) throws Exception {
		WebView wv = game.getWebView();
		// A "gap:" prompt is how the page calls a plug-in: the service, the action and the
		// callback id, with "[]" as arguments.
		shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "", "[]", "gap:[\"UpdatePlugin\",\"updateBuild\",\"" + callbackId + "\"]", null);
		// The final outcome always arrives as callbackError, so collection stops there.
		return GameHarness.loadsUntil(wv, "callbackError");
	}

	@Test
	public void updatePluginReportsProgressAndRebootResult() throws Exception {
		GameActivity game = GameHarness.launch();
		// pageFinished puts the loading overlay in place as the second child of frameLayout1,
		// which the animation checks use.
		GameHarness.pageFinished(game);
		serve(2, "js/game.js", "var v = 2;");
		List<String> js = updateBuild(game, "cb1");
		// Progress comes as "done;total" with keepCallback true, from "0;100" to "100;100", before
		// the closing error callback.
		assertTrue(js.get(0).contains("callbackSuccess('cb1',{status:1,message:\"0;100\",keepCallback:true}"));
		assertTrue(js.get(js.size() - 2).contains("message:\"100;100\""));
		assertTrue(js.get(js.size() - 1).contains("callbackError('cb1',{status:1,message:\"1\""));

		serve(3, "js/game.js", "var v = 3;", "file.dat", "js/game");
		js = updateBuild(game, "cb2");
		assertTrue(js.get(js.size() - 1).contains("message:\"3\""));
		assertEquals("3", build("ver.dat"));

		WebView wv = game.getWebView();
		View loading = ((android.view.ViewGroup) game.findViewById(R.id.com_dorvivia_engine_frameLayout1)).getChildAt(1);
		// showAnimation and stopAnimation are posted, so each check waits for the overlay's
		// visibility to change.
		shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "", "[]", "gap:[\"UpdatePlugin\",\"showAnimation\",\"cb3\"]", null);
		GameHarness.waitFor(visible(loading, View.VISIBLE));
		shadowOf(wv).getWebChromeClient().onJsPrompt(wv, "", "[]", "gap:[\"UpdatePlugin\",\"stopAnimation\",\"cb4\"]", null);
		GameHarness.waitFor(visible(loading, View.GONE));
	}

	private static Callable<Boolean> visible(final View view, final int visibility) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == visibility;
			}
		};
	}

	@Test
	public void updateStageRunsOnlyAboveStoredStageAndSysupdateRuns() throws Exception {
		final GameActivity game = GameHarness.launch();
		WebView wv = game.getWebView();
		IfreeWebViewClient client = (IfreeWebViewClient) shadowOf(wv).getWebViewClient();
		serve(2, "js/game.js", "var v = 2;");
		// Stage 1 triggers nothing; the sleep gives any background work time to show up before
		// ver.dat and the dialog are checked.
		client.shouldOverrideUrlLoading(wv, "js-call:updateStage?1");
		Thread.sleep(300);
		GameHarness.idle(100);
		assertEquals("1", build("ver.dat"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Stage 2 does run the update, installing version 2.
		client.shouldOverrideUrlLoading(wv, "js-call:updateStage?2");
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return build("ver.dat").equals("2");
			}
		});

		serve(3, "js/game.js", "var v = 3;");
		// sysupdate installs version 3 without a stage.
		client.shouldOverrideUrlLoading(wv, "js-call:sysupdate");
		GameHarness.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return build("ver.dat").equals("3");
			}
		});
	}
}
