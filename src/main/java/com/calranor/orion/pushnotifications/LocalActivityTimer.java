/*
 * Runs a foreground service that counts down for a given number of seconds and reposts a progress
 * notification through LocalNotificationHelper on each tick. Callers use the static start and stop
 * methods, which send Intents to onStartCommand. onStartCommand routes each Intent by its action
 * to either startTimer or stopTimer. The service keeps at most one CountDownTimer, and a new start
 * request cancels the running one. When the countdown ends, the notification is left showing 100%
 * and the service stops itself.
 */
package com.calranor.orion.pushnotifications;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class LocalActivityTimer extends Service
{
    /**
     * Extra keys for the countdown length and tick interval, both in whole seconds.
     */
    private final static String timerDurationKey = "timer_duration";
    private final static String timerUpdateIntervalKey = "timer_update_interval";

    /**
     * Fallbacks in seconds, used by onStartCommand when the Intent lacks the extras.
     */
    private final static int defaultDuration = 10;
    private final static int defaultUpdateInterval = 1;

    /**
     * Always prefixed with the package name, both when sent and when compared, so the two must
     * stay built the same way.
     */
    private final static String ACTION_STOP = "STOP_TIMER";

    /**
     * Per service instance, so startForeground runs only on the first command the instance
     * receives.
     */
    private boolean isForegroundStarted = false;
    private CountDownTimer timer;

    public static void startLocalActivity(Context context, String title, String message, int timerDuration, int updateInterval)
    {
        Intent serviceIntent = new Intent(context, LocalActivityTimer.class);
        serviceIntent.putExtra(LocalNotificationHelper.keyTitle, title);
        serviceIntent.putExtra(LocalNotificationHelper.keyMessage, message);
        serviceIntent.putExtra(timerDurationKey, timerDuration);
        serviceIntent.putExtra(timerUpdateIntervalKey, updateInterval);

        // From API 26, startForegroundService obliges the service to call startForeground soon
        // after; onStartCommand does this before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(serviceIntent);
        else context.startService(serviceIntent);
    }

    private void startTimer(@NonNull Context context, String title, String message, int timerDuration, int updateInterval)
    {
        // Cancelling first means a repeated start restarts the countdown instead of leaving two
        // timers posting to the same notification.
        if (timer != null)
        {
            timer.cancel();
        }

        // Converts seconds to milliseconds, e.g. a duration of 10 and an interval of 1 give a
        // 10000 ms countdown ticking every 1000 ms.
        long timerDurationMS = timerDuration * 1000;
        long timerUpdateIntervalMS = updateInterval * 1000;

        timer = new CountDownTimer(timerDurationMS, timerUpdateIntervalMS) {
            @Override
            public void onTick(long milliSecondsRemaning) {
                // Calculating progress goes from 0 to 100 instead of from 0 to timerDuration * 1000 ms
                // This will allow us to set progress value in the notification which is much simpler
                // The end result looks the same because the progress bar itself goes from 0 to 100 regardless of real timer duration
                int progress = (int) ((double) (timerDurationMS - milliSecondsRemaning) / timerDurationMS * 100.0);

                LocalNotificationHelper.displayLocalActivity(context, title, message, progress);
            }
            @Override
            public void onFinish()
            {
                // The foreground notification is removed first and then posted again at 100%, so
                // the final state stays visible after stopSelf ends the service.
                stopForeground(true);
                LocalNotificationHelper.displayLocalActivity(context, title, message, 100);
                stopSelf();
            }
        }.start();
    }

    public static void stopLocalActivity(Context context)
    {
        Intent serviceIntent = new Intent(context, LocalActivityTimer.class);

        // Sent through the same start path as a start request, so onStartCommand still calls
        // startForeground before handling the stop.
        serviceIntent.setAction(context.getPackageName() + "." + ACTION_STOP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(serviceIntent);
        else context.startService(serviceIntent);
    }

    private void stopTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        // Passing false detaches the service from its notification without removing it, leaving
        // the last progress value on screen.
        stopForeground(false);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isForegroundStarted)
        {
            // Placeholder notification with empty text and zero progress; it uses the same id as
            // displayLocalActivity, so the first tick replaces it.
            startForeground(LocalNotificationHelper.localActivityNotificationId, LocalNotificationHelper.buildLocalActivityNotification(getApplicationContext(), "", "", 0).build());
            isForegroundStarted = true;
        }

        String stopAction = getPackageName() + "." + ACTION_STOP;
        // Stop requests carry no extras and return before the extras are read.
        if (stopAction.equals(intent.getAction()))
        {
            stopTimer();
            return Service.START_NOT_STICKY;
        }

        String title = intent.getStringExtra(LocalNotificationHelper.keyTitle);
        String message = intent.getStringExtra(LocalNotificationHelper.keyMessage);
        int timerDuration = intent.getIntExtra(timerDurationKey, defaultDuration);
        int updateInterval = intent.getIntExtra(timerUpdateIntervalKey, defaultUpdateInterval);

        startTimer(getApplicationContext(), title, message, timerDuration, updateInterval);

        return Service.START_NOT_STICKY;
    }
}
