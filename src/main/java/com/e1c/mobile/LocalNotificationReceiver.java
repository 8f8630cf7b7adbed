package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms set by PushNotificationService.addLocalNotification for future times and hands the
 * notification back to it, now due.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationService.addLocalNotification(context, intent.getStringExtra("text"), intent.getStringExtra("title"),
                intent.getStringExtra("data"), intent.getStringExtra("base"), 0, 0, intent.getStringExtra("sound"), intent.getIntExtra("badge", 0));
    }
}
