/*
 * Turns alarm broadcasts scheduled by NativeCall into status-bar notifications, posted only while
 * the app is not in the foreground. onReceive copies the intent extras into the instance fields.
 * sendNotification then builds the notification from those fields, not from the intent, and can
 * also open a system alert dialog. The notification id is parsed from the intent action, which
 * NativeCall builds as package name plus message type, so each type keeps a single notification
 * slot.
 */
package com.dorvivia.engine;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RemoteViews;

public class MessageBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Static, so it keeps the last parsed id. If parsing fails, the previous id is reused.
	 */
	protected static long NOTIFY_ID = 1;
	protected static final int ACTION_VIBRATE = 0x01;
	/**
	 * The action value that NativeCall.putMessage stores under EXTRA_ACTION. Any other value,
	 * including 0 when the extra is missing, falls through the switch and does nothing.
	 */
	protected static final int ACTION_DEFALUT = 17;
	protected static final String EXTRA_ACTION = "com.dorvivia.engine.action";
	protected static final String EXTRA_TITLE = "title";
	protected static final String EXTRA_MSG = "message";
	protected static final String EXTRA_SHOW_DIALOG = "show_dialog";
	protected static final String EXTRA_VOICE = "voice";
	protected static final String EXTRA_VIBRATE = "vibrate";

	private String title;

	private String message;

	private boolean voice;

	private boolean vibrate;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		int action = bundle.getInt(EXTRA_ACTION);
		switch (action) {
		case ACTION_DEFALUT:
			try {
				// Strips the package name from the action. For example, "<package>5" leaves "5",
				// and NOTIFY_ID becomes 5.
				String id = intent.getAction().replace(context.getPackageName(), "");
				NOTIFY_ID = Long.parseLong(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			title = bundle.getString(EXTRA_TITLE);
			// An empty or missing title falls back to the app_name string resource.
			title = TextUtils.isEmpty(title) ? context.getResources().getString(R.string.app_name) : title;
			message = bundle.getString(EXTRA_MSG);
			// Sound and vibration default to on when the extra is absent.
			voice = bundle.getBoolean(EXTRA_VOICE, true);
			vibrate = bundle.getBoolean(EXTRA_VIBRATE, true);
			boolean show_dialog = bundle.getBoolean(EXTRA_SHOW_DIALOG, false);
			// When the app is in the foreground the message is dropped, and no notification or
			// dialog is shown.
			if (!Utils.isAppOnForeground(context)) {
				sendNotification(context, show_dialog,NOTIFY_ID);
			}
			break;
		}
	}

	/**
	 * Fills the fields that sendNotification reads, for callers that do not go through onReceive.
	 */
	protected void setAll(String title, String message, boolean voice, boolean vibrate) {
		this.message = message;
		this.title = title;
		this.voice = voice;
		this.vibrate = vibrate;
	}

	/**
	 * Reads title, message, voice and vibrate from the fields, so they must be set first, either
	 * by onReceive or by setAll.
	 */
	protected void sendNotification(Context context, boolean show_dialog,long notify_id) {
		Notification mNotification = createNotification(context, title, message, voice, vibrate);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The long id is cast to int. Posting again with the same id replaces the earlier
		// notification.
		mNotificationManager.notify((int)notify_id, mNotification);
		if (show_dialog) {
			showDialog(context, message, title);
		}
	}

	private Notification createNotification(Context context, String title, String message, boolean voice, boolean vibrate) {
		Notification mNotification = new Notification();
		mNotification.icon = R.drawable.icon;
		mNotification.tickerText = message;
		mNotification.when = System.currentTimeMillis();
		// Lights are always on. Sound and vibration are OR-ed in only when their flags are set.
		mNotification.defaults = Notification.DEFAULT_LIGHTS;
		if (voice) {
			mNotification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (vibrate) {
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		mNotification.ledARGB = Color.BLUE;
		mNotification.ledOnMS = 1000;
		mNotification.ledOffMS = 3000;
		// The LED blinks blue, 1000 ms on and 3000 ms off. Auto-cancel removes the notification
		// when it is tapped.
		mNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.layout_notify);
		contentView.setImageViewResource(R.id.iv_nf_image, R.drawable.icon);
		contentView.setTextViewText(R.id.tv_nf_title, title);
		contentView.setTextViewText(R.id.tv_nf_text, message);
		mNotification.contentView = contentView;
		// Tapping the notification starts the package's launcher activity.
		Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mIntent, 0);
		mNotification.contentIntent = contentIntent;
		return mNotification;
	}

	public void showDialog(final Context context, String message, String title) {
		AlertDialog d = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setIcon(R.drawable.icon).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Context mc = context.getApplicationContext();
						// The OK button starts an activity whose action equals the package name.
						// NEW_TASK is required because the application context is not an activity.
						Intent intent = new Intent(mc.getPackageName());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mc.startActivity(intent);
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
		// A system alert window type lets the dialog appear from a receiver's context, which has
		// no activity window.
		d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		d.show();
	}
}
