/*
 * Builds and posts two system notifications that open an activity when tapped and cancel
 * themselves when tapped: one reports a count of new messages, the other a new response. Both post
 * under id 0, so each one replaces whatever the other left showing. Each call builds a fresh
 * PendingIntent with request code 0 and FLAG_ONE_SHOT, so its tap intent can be sent only once.
 */
package com.norlavex.android.system.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.norlavex.android.R;
import com.norlavex.android.account.RequestActivity;
import com.norlavex.android.message.MessageMainActivity;

public class Notification {
    public static void notifyNewMessage (Context ct, int number) {
        Intent intent = new Intent(ct, MessageMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ct);

        mBuilder.setContentTitle(ct.getString(R.string.msg_notification_msg));
        // The text is prefix, count, postfix from resources; for a count of 3 it reads prefix +
        // "3" + postfix.
        mBuilder.setContentText(ct.getString(R.string.msg_notification_msg_desc_prefix) + number + ct.getString(R.string.msg_notification_msg_desc_postfix));

        mBuilder.setContentIntent(pendingIntent);

        // The count is also attached as the notification's number.
        mBuilder.setNumber(number);
        mBuilder.setAutoCancel(true);

        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

        Bitmap bm = BitmapFactory.decodeResource(ct.getResources(), R.mipmap.app_notify_icon);
        mBuilder.setLargeIcon(bm);
        mBuilder.setSmallIcon(R.mipmap.icon_notification);

        // The fixed id 0 is shared with notifyNewResponse.
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Same construction as notifyNewMessage, but it opens RequestActivity, uses fixed text and
     * sets no number.
     */
    public static void notifyNewResponse (Context ct) {
        Intent intent = new Intent(ct, RequestActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ct, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ct);

        mBuilder.setContentTitle(ct.getString(R.string.msg_notification_response));
        mBuilder.setContentText(ct.getString(R.string.msg_notification_response_desc));

        mBuilder.setContentIntent(pendingIntent);

        mBuilder.setAutoCancel(true);

        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

        Bitmap bm = BitmapFactory.decodeResource(ct.getResources(), R.mipmap.app_notify_icon);
        mBuilder.setLargeIcon(bm);
        mBuilder.setSmallIcon(R.mipmap.icon_notification);

        mNotificationManager.notify(0, mBuilder.build());
    }
}
