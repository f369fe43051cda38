package com.zalronex.dld.chs.bridetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.dorvivia.engine.DroidGame;
import com.dorvivia.util.config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts GameActivity as the launcher does and drives its startup chain on Robolectric's main looper. */
public class GameHarness {
	public static ActivityController<GameActivity> controller;

	public static Intent launchIntent() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Launches the game and runs the chain until the web view is made and start.html loaded in it. */
	public static GameActivity launch() throws Exception {
		DroidGame.finishInitWebView = false;
		controller = Robolectric.buildActivity(GameActivity.class, launchIntent()).setup();
		final GameActivity game = controller.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.getWebView() != null;
			}
		});
		Thread.sleep(200);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !DroidGame.isUpdateing;
			}
		});
		return game;
	}

	/** Runs the main looper's tasks one at a time, the delayed ones when due, and records each URL the web view loads, until one contains last. */
	public static List<String> loadsUntil(WebView wv, String last) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		List<String> urls = new ArrayList<String>();
		String seen = shadowOf(wv).getLastLoadedUrl();
		for (int i = 0; i < 3000 && (urls.isEmpty() || !urls.get(urls.size() - 1).contains(last)); i++) {
			long next = looper.getNextScheduledTaskTime().toMillis();
			if (!looper.isIdle()) {
				looper.runOneTask();
			} else if (next > 0) {
				idle(next - SystemClock.uptimeMillis());
			} else {
				Thread.sleep(10);
			}
			String url = shadowOf(wv).getLastLoadedUrl();
			if (url != null && !url.equals(seen)) {
				urls.add(url);
				seen = url;
			}
		}
		return urls;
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

	/** Calls the public method of that name whose parameters take args, as the page calls the droid bridge. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			boolean match = m.getName().equals(name) && types.length == args.length;
			for (int i = 0; match && i < types.length; i++) {
				match = types[i].isPrimitive() ? !(args[i] instanceof String) : types[i].isInstance(args[i]);
			}
			if (match) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Calls as the page does through the droid bridge, on a thread of its own, and gives the result. */
	public static Object callOnBridgeThread(Object target, String name, Object... args) throws Exception {
		FutureTask<Object> task = new FutureTask<Object>(() -> call(target, name, args));
		new Thread(task).start();
		return task.get();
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
