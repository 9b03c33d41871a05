/*
 * WorkManager job that runs when a scheduled notification's delay ends. It reads the notification
 * ID from its input data and finds the stored Intent with that ID. It passes the first match to
 * OrionNotificationBroadcastReceiver.HandleBroadcast.
 */
package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker;

public class LocalNotificationWorker extends Worker
{

    public LocalNotificationWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork()
    {
        Context context = getApplicationContext();

        String notificationId = getInputData().getString(LocalNotificationHelper.keyNotificationId);
        for (Intent localNotifInfo : LocalPreferencesHelper.getNotifications(context)) {
            // IDs are stored as strings, so the match uses equals; a stored Intent without an ID
            // compares as "0", and only the first match is handled.
            if (notificationId.equals(localNotifInfo.getExtras().getString(LocalNotificationHelper.keyNotificationId, "0"))) {
                OrionNotificationBroadcastReceiver.HandleBroadcast(context, localNotifInfo);
                break;
            }
        }

        // Reports success even when no stored Intent matched, for example after a cancel cleared
        // it, so WorkManager does not retry.
        return ListenableWorker.Result.success();
    }
}
