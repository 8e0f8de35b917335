/*
 * Builds and posts system notifications for five push events: new chat messages, request
 * responses, order updates, tour products and snapshots. Each static method wraps an activity
 * intent in a PendingIntent and fills a NotificationCompat builder with the shared icons, the
 * system defaults and auto-cancel, then posts it. Every method posts under notification id 0 with
 * request code 0, so a new notification replaces whichever one this class showed before, whatever
 * its kind.
 */
package com.norlavex.android.service.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.norlavex.android.R;
import com.norlavex.android.module.message.navi.MessageMainActivity;
import com.norlavex.android.module.order.info.OrderInfoActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.sub.request.RequestListActivity;

public class Notification {

	/**
	 * Opens the message screen; number is the unread count, shown both in the text and as the
	 * badge number set below.
	 */
	public static void notifyNewMessage(Context ct, int number) {
		Intent intent = new Intent(ct, MessageMainActivity.class);
		// FLAG_ONE_SHOT lets the tap fire the intent once; this intent carries no extras, so a
		// matching live PendingIntent needs no update.
		PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		NotificationManager mNotificationManager = (NotificationManager) ct
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ct);
		mBuilder.setContentTitle(ct.getString(R.string.msg_notification_msg));
		// The count sits between two string resources, so for number 3 the text reads prefix + "3"
		// + postfix, with any spacing coming from the resources.
		mBuilder.setContentText(ct
				.getString(R.string.msg_notification_msg_desc_prefix)
				+ number
				+ ct.getString(R.string.msg_notification_msg_desc_postfix));
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setNumber(number);
		// Auto-cancel removes the notification once it is tapped, in line with the one-shot
		// PendingIntent.
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		// DEFAULT_ALL applies the system's default sound, vibration and lights.
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(),
				R.mipmap.app_notify_icon));
		mBuilder.setSmallIcon(R.mipmap.icon_notification);

		mNotificationManager.notify(0, mBuilder.build());
	}

	/**
	 * Same layout as notifyNewMessage, but the title and text are fixed resources with no count,
	 * and the tap opens the request list.
	 */
	public static void notifyNewResponse(Context ct) {
		Intent intent = new Intent(ct, RequestListActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, intent,
				PendingIntent.FLAG_ONE_SHOT);

		NotificationManager mNotificationManager = (NotificationManager) ct
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ct);
		mBuilder.setContentTitle(ct.getString(R.string.msg_notification_response));
		mBuilder.setContentText(ct.getString(R.string.msg_notification_response_desc));
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(),
				R.mipmap.app_notify_icon));
		mBuilder.setSmallIcon(R.mipmap.icon_notification);

		mNotificationManager.notify(0, mBuilder.build());
	}

	/**
	 * code reaches OrderInfoActivity as the "order_code" extra; msg is shown verbatim as the
	 * notification text.
	 */
	public static void notifyOrderUpdate(Context ct, String code, String msg) {
		Intent intent = new Intent(ct, OrderInfoActivity.class);
		// Extras do not count when Android matches PendingIntents, so FLAG_UPDATE_CURRENT puts
		// this order_code into a live one for the same screen.
		intent.putExtra("order_code", code);
		PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager mNotificationManager = (NotificationManager) ct
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ct);
		mBuilder.setContentTitle(ct.getString(R.string.msg_notification_order));
		mBuilder.setContentText(msg);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(),
				R.mipmap.app_notify_icon));
		mBuilder.setSmallIcon(R.mipmap.icon_notification);

		mNotificationManager.notify(0, mBuilder.build());
	}

	/**
	 * Shows a tour push: the title is the app prefix resource followed by the pushed title, and id
	 * reaches TourDetailsActivity as the "tour_id" extra.
	 */
	public static void notifyProduct(Context ct, int id, String title,
			String desc) {
		Intent intent = new Intent(ct, TourDetailsActivity.class);
		intent.putExtra("tour_id", id);
		// FLAG_UPDATE_CURRENT replaces the extras of a live PendingIntent for TourDetailsActivity,
		// which notifySnapshot also targets, so the pending tap carries only the latest key,
		// either "tour_id" or "snapshot_id".
		PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager mNotificationManager = (NotificationManager) ct
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ct);
		mBuilder.setContentTitle(ct
				.getString(R.string.msg_notification_app_prefix)
				+ title);
		mBuilder.setContentText(desc);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(),
				R.mipmap.app_notify_icon));
		mBuilder.setSmallIcon(R.mipmap.icon_notification);

		mNotificationManager.notify(0, mBuilder.build());
	}

	/**
	 * Twin of notifyProduct for snapshots: it opens the same screen and uses the same title
	 * format, but the id goes in the "snapshot_id" extra, so the two are told apart only by which
	 * key is present.
	 */
	public static void notifySnapshot(Context ct, int id, String title,
			String desc) {
		Intent intent = new Intent(ct, TourDetailsActivity.class);
		intent.putExtra("snapshot_id", id);
		PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager mNotificationManager = (NotificationManager) ct
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ct);
		mBuilder.setContentTitle(ct
				.getString(R.string.msg_notification_app_prefix)
				+ title);
		mBuilder.setContentText(desc);
		mBuilder.setContentIntent(pendingIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(ct.getResources(),
				R.mipmap.app_notify_icon));
		mBuilder.setSmallIcon(R.mipmap.icon_notification);

		mNotificationManager.notify(0, mBuilder.build());
	}

}
