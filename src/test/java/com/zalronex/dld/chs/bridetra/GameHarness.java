package com.zalronex.dld.chs.bridetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dorvivia.engine.DroidGame;
import com.dorvivia.util.config;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts GameActivity as the launcher does and drives its startup chain on Robolectric's main looper. */
public class GameHarness {
	public static ActivityController<GameActivity> controller;

	public static Intent launchIntent() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Launches the game and runs the chain until start.html is loaded in the web view. */
	public static GameActivity launch() throws Exception {
		DroidGame.finishInitWebView = false;
		DroidGame.isUpdateing = false;
		controller = Robolectric.buildActivity(GameActivity.class, launchIntent()).setup();
		final GameActivity game = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.getWebView() != null && startPage().equals(shadowOf(game.getWebView()).getLastLoadedUrl());
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !DroidGame.isUpdateing;
			}
		});
		return game;
	}

	/** Reports the page finished as the WebView does, then lets START_GAME run. */
	public static void pageFinished(GameActivity game) throws Exception {
		final WebView wv = game.getWebView();
		shadowOf(wv).getWebViewClient().onPageFinished(wv, startPage());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return wv.getParent() != null && wv.getParent().getParent() != null;
			}
		});
	}

	public static String startPage() {
		return "file://" + config.ROOT_UPDATE + config.MAIN_INDEX + ".html";
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper and lets background threads work until the condition holds (30 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 3000 && !condition.call(); i++) {
			idle(100);
			Thread.sleep(10);
		}
		assertTrue("condition not reached", condition.call());
	}
}
