/*
 * Checks one full launch. Config points at the bridetra product and a build directory under the
 * files dir, the splash logo shows, and the bundled start.html is installed as version 1 and
 * loaded. After the page reports it has finished, the splash is removed from frameLayout1.
 */
package com.zalronex.dld.chs.bridetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvivia.engine.DroidGame;
import com.dorvivia.engine.R;
import com.dorvivia.util.config;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsSplashInstallsBuildAndStartsGame() throws Exception {
		GameActivity game = GameHarness.launch();
		assertEquals("bridetra", config.PRODUCT);
		assertEquals(new File(game.getFilesDir(), "build").getAbsolutePath() + "/", config.ROOT_UPDATE);
		ViewGroup main = (ViewGroup) game.findViewById(R.id.com_dorvivia_engine_frameLayout1);
		assertEquals(View.VISIBLE, game.findViewById(R.id.com_dorvivia_engine_linearlayout_logo).getVisibility());
		assertTrue(new File(config.ROOT_UPDATE, "start.html").isFile());
		assertTrue(DroidGame.verInfo.endsWith("-1"));
		assertEquals(GameHarness.startPage(), shadowOf(game.getWebView()).getLastLoadedUrl());

		// Returns once START_GAME has placed the web view two levels deep inside the layout.
		GameHarness.pageFinished(game);
		// The splash is gone: the web view's root and the hidden loading overlay fill frameLayout1.
		assertEquals(2, main.getChildCount());
		assertTrue(main.getChildAt(0) instanceof LinearLayout);
		assertEquals(game.getWebView(), ((ViewGroup) main.getChildAt(0)).getChildAt(0));
		// The loading overlay starts hidden until the update plug-in shows it.
		assertEquals(View.GONE, main.getChildAt(1).getVisibility());
	}
}
