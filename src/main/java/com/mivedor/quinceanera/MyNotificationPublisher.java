/*
 * Turns an alarm broadcast into a posted notification. The title, message and identifier come from
 * the intent's extras. When both title and message are missing, the broadcast is dropped.
 * Otherwise, tapping the notification opens the Password screen on top of a cleared task.
 */
package com.mivedor.quinceanera;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mivedor.quinceanera.Password.Password;

/**
 * Posts the local notification that UiHelper.scheduleNotification set an alarm for, from the
 * extras "title", "message" and "identifier", on the channel that Menu creates. A tap opens the
 * app.
 */
public class MyNotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String identifier = intent.getStringExtra("identifier");
        // Only both missing stops here; a single null extra still posts a notification with that
        // field empty.
        if (title == null && message == null) {
            return;
        }
        Intent open = new Intent(context, Password.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an identical Intent give every notification the same PendingIntent,
        // which fits because each one opens the same screen.
        PendingIntent content = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(content)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a notification without a channel is not shown, so the id must
            // match a channel created before this runs.
            builder.setChannelId("com.mivedor.quinceanera.channelId");
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the identifier's hash, so a second broadcast with the same identifier replaces
        // the earlier notification rather than adding one; broadcasts without an identifier all
        // share id 0.
        manager.notify(identifier == null ? 0 : identifier.hashCode(), builder.build());
    }
}
