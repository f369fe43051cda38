package com.dorvivia.engine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.dorvivia.util.config;

import java.io.File;

/**
 * Plays the file named by the "video_path" extra under config.ROOT_UPDATE and closes when playback
 * completes. Result 1 means the file existed and playback started, and 2 means it was missing, in
 * which case it closes at once.
 * VideoPlugin maps these to success and error.
 */
public class VideoActivity extends Activity {

	public final static String KEY_VIDEO_PATH = "video_path";
	private String path;
	private LinearLayout vl;

	private Runnable action = new Runnable() {
		@Override
		public void run() {
			if (vl == null) {
				vl.setBackgroundColor(Color.WHITE);
			}
		}
	};

	MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Callers must supply the extras bundle, because it is read without a null check.
		path = bundle.getString(KEY_VIDEO_PATH);

		vl = new LinearLayout(this);
		vl.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		vl.setGravity(Gravity.CENTER);

		vl.setBackgroundColor(Color.BLACK);
		VideoView videoView = new FullScreenVideoView(this);
		videoView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		videoView.setOnCompletionListener(mCompletionListener);
		File file = new File(config.ROOT_UPDATE, path);
		if (file.exists()) {
			System.out.println("文件存在");
			videoView.setVideoPath(file.getAbsolutePath());
			System.out.println(file.getAbsolutePath());

			videoView.requestFocus();
			videoView.start();
			// The result is set here so it is delivered when the completion listener calls finish.
			setResult(1);
		} else {
			setResult(2);
			Log.e("1", "文件不存在");
			finish();
		}
		vl.addView(videoView);
		setContentView(vl);

	}

}
