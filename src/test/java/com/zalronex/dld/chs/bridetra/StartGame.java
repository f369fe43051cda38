package com.zalronex.dld.chs.bridetra;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.dorvivia.engine.DroidGame;
import com.dorvivia.engine.R;
import com.dorvivia.util.config;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: GameActivity under Robolectric from its launcher intent, with the shipped settings
 * and bundled build, run through to START_GAME. Prints what it did.
 *   mvn -B test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		System.out.println("== launching " + GameHarness.launchIntent());
		GameActivity game = GameHarness.launch();
		System.out.println("config.xml loaded: PRODUCT=" + config.PRODUCT + " SERVER_VALUE=" + config.SERVER_VALUE
				+ " ROOT_UPDATE=" + config.ROOT_UPDATE);
		System.out.println("splash shown, logo visible: "
				+ (game.findViewById(R.id.com_dorvivia_engine_linearlayout_logo).getVisibility() == View.VISIBLE));
		System.out.println("bundled build installed: " + java.util.Arrays.toString(new File(config.ROOT_UPDATE).list())
				+ ", version " + DroidGame.verInfo);
		System.out.println("web view loaded: " + shadowOf(game.getWebView()).getLastLoadedUrl());
		GameHarness.pageFinished(game);
		ViewGroup main = (ViewGroup) game.findViewById(R.id.com_dorvivia_engine_frameLayout1);
		System.out.println("START_GAME: frameLayout1 holds " + main.getChildCount() + " views: the web view's root "
				+ (main.getChildAt(0) == game.getWebView().getParent()) + ", loading overlay "
				+ (main.getChildCount() > 1));
		System.out.println("last URL run in the web view: " + shadowOf(game.getWebView()).getLastLoadedUrl());
	}
}
