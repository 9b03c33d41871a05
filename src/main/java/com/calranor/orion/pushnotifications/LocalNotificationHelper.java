/*
 * Builds, shows, schedules and cancels local notifications, and builds the progress notification
 * that the countdown service updates. Scheduling stores the receiver Intent through
 * LocalPreferencesHelper under a random ID and enqueues a one-time WorkManager request tagged with
 * the same ID string. LocalNotificationWorker later uses that ID to find the stored Intent again.
 * Cancelling uses the same string as the work tag, the stored key and, parsed to an int, the
 * system notification id. showNotification reads optional customisation JSON, builds through
 * buildNotification (which also registers the channel on API 26 and up) and may download a big
 * picture on a background thread before posting.
 */
package com.calranor.orion.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

// Orion local notification API
public class LocalNotificationHelper
{
    /**
     * The channel that always gets high importance; buildNotification never gives it a custom
     * sound.
     */
    private static final String defaultChannelId = "Orion_PushNotifications_ChannelId";
    private static final String defaultSmallIcon = "ic_notification_small";
    /**
     * Shared generator used only by generateNotificationId.
     */
    private static final Random random = new Random();
    static final String keyTitle         = "mx_title";
    static final String keyMessage       = "mx_content";
    static final String keyTime          = "mx_time";
    static final String keyIsLocal       = "mx_local";
    /**
     * Stored as a String extra, so every lookup compares strings, with "0" as the fallback when
     * the extra is missing.
     */
    static final String keyNotificationId= "mx_notificationId";

    /**
     * Fixed id shared by the service's foreground notification and every displayLocalActivity
     * update, so each post replaces the last one. It lies below the generated range starting at
     * 1000000000, so it cannot clash with a scheduled notification.
     */
    static final int localActivityNotificationId = 99999;

    // Cancel a notification by the identifier
    @SuppressWarnings("unused")
    public static void cancel(@NonNull Context context, int notificationId)
    {
        Logger.logInfo("LocalNotificationHelper: cancelAll");
        String notificationIdString = Integer.toString(notificationId);

        // Every stored Intent is checked; a match cancels the pending delayed work whose tag is
        // that same ID string.
        for (Intent notification : LocalPreferencesHelper.getNotifications(context))
        {
            Bundle data = notification.getExtras();
            String currentId = data.getString(keyNotificationId, "0");

            if (notificationIdString.equals(currentId))
            {
                Logger.logInfo("LocalNotificationHelper: canceling notification #" + currentId);
                WorkManager.getInstance(context).cancelAllWorkByTag(currentId);
            }
        }

        // The stored entry and any notification already on screen are removed whether or not
        // pending work was found.
        LocalPreferencesHelper.clearNotification(context, notificationIdString);
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager != null)
        {
            Logger.logInfo("LocalNotificationHelper: canceling UI notification: " + notificationId);
            notificationManager.cancel(notificationId);
        }
    }

    // Cancel all the notifications
    @SuppressWarnings("unused")
    public static void cancelAll(@NonNull Context context)
    {
        Logger.logInfo("LocalNotificationHelper: cancelAll");

        // Cancels the pending work for each stored ID before wiping the store, because the IDs can
        // only be read from the store.
        for (Intent notification : LocalPreferencesHelper.getNotifications(context))
        {
            Bundle data = notification.getExtras();
            String currentId = data.getString(keyNotificationId, "0");

            Logger.logInfo("LocalNotificationHelper: canceling alert for notification: " + currentId);
            WorkManager.getInstance(context).cancelAllWorkByTag(currentId);
        }

        LocalPreferencesHelper.clearAll(context);
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager != null)
        {
            Logger.logInfo("LocalNotificationHelper: canceling all");
            // NotificationManager.cancelAll also removes the countdown's progress notification,
            // since it belongs to the same app.
            notificationManager.cancelAll();
        }
    }

    // Check if permission is granted
    @SuppressWarnings("unused")
    public static boolean checkPermissions(@NonNull Context context)
    {
        Logger.logInfo("LocalNotificationHelper: checkPermissions");
        // Below API 24, areNotificationsEnabled is unavailable, so any obtained manager counts as
        // allowed; a missing manager counts as not allowed.
        boolean levelEnabled = false;
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager != null)
        {
            levelEnabled = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                levelEnabled = notificationManager.areNotificationsEnabled();
            }
        }

        Logger.logInfo("LocalNotificationHelper: permissions " + (levelEnabled ? "Allowed" : "Not allowed"));

        return levelEnabled;
    }

    public static void createChannel(@NonNull Context context, String identifier, String sound, int importance)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Logger.logInfo("LocalNotificationHelper: createChannel (for API 26 and bigger)");
            // Create the Notification Channel
            String name = context.getString(R.string.default_channel_name);
            // Outside production, the channel id is appended to the visible name so that channels
            // can be told apart.
            if (!HoustonManagerV2.isProdEnv())
            {
                name += " " + identifier;
            }
            String description = context.getString(R.string.default_channel_description);

            // The default channel uses high importance; other channels offset the requested importance by 3
            int androidImportance = identifier.equals(defaultChannelId) ? NotificationManager.IMPORTANCE_HIGH : importance + 3;
            NotificationChannel channel = new NotificationChannel(identifier, name, androidImportance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setShowBadge(true);

            // Setup sound
            int soundResId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());

            // check if the sound was found
            if (soundResId != 0)
            {
                AudioAttributes audioAtt = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId), audioAtt);
            }

            // Register the Channel with the Notification Manager
            NotificationManager notificationManager = getNotificationManager(context);

            if (notificationManager != null)
            {
                // Android keeps the sound and importance given when a channel id is first
                // registered, so later calls with other values do not change them.
                notificationManager.createNotificationChannel(channel);
            }
        }
        else Logger.logInfo("LocalNotificationHelper: createDefaultChannel skipped (for API 25 and smaller)");
    }

    // Set up a default channel
    public static void createDefaultChannel(@NonNull Context context)
    {
        // The importance of 1 has no effect here because createChannel forces high importance for
        // this id, and the empty sound means no custom sound is set.
        createChannel(context, defaultChannelId, "", 1);
    }

    // Display local notification request in system tray
    private static NotificationCompat.Builder buildNotification(@NonNull Context context, @NonNull NotificationParcel req)
    {
        // An empty ChannelId in the request falls back to the default channel.
        String channelId = req.ChannelId.isEmpty() ? defaultChannelId : req.ChannelId;

        Logger.logInfo("LocalNotificationHelper: building notification, channel id: " + channelId);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        Resources resources = context.getResources();

        notificationBuilder.setContentTitle(req.Title);
        notificationBuilder.setContentText(req.Body);

        // Resource names carry no extension, e.g. "bell.png" becomes "bell".
        String smallIconString  = removeExtension(req.SmallIcon);
        String largeIconString  = removeExtension(req.LargeIcon);

        // Look for the custom small icon in the raw drawable folder.
        // if not found, fall back to the default small icon.
        int smallIconResId  = resources.getIdentifier(smallIconString, "drawable", context.getPackageName());
        int largeIconResId  = resources.getIdentifier(largeIconString, "drawable", context.getPackageName());

        // A small icon is mandatory, so an unknown name falls back to the bundled default.
        if (smallIconResId == 0)
        {
            smallIconResId = resources.getIdentifier(defaultSmallIcon, "drawable", context.getPackageName());
        }

        notificationBuilder.setSmallIcon(smallIconResId);

        // A large icon is set only when the resource exists and decodes to a bitmap.
        if (largeIconResId != 0)
        {
            Bitmap largeIcon = BitmapFactory.decodeResource(resources, largeIconResId);
            if (largeIcon != null)
            {
                notificationBuilder.setLargeIcon(largeIcon);
            }
        }

        if (!req.Color.isEmpty())
        {
            notificationBuilder.setColorized(true);
            // Color.parseColor accepts forms such as "#FF0000" and throws IllegalArgumentException
            // on an unparseable string.
            notificationBuilder.setColor(Color.parseColor(req.Color));
        }

        //noinspection deprecation
        notificationBuilder.setAutoCancel(!req.IsSticky);
        notificationBuilder.setVisibility(req.Visibility);

        // The default channel was registered with an empty sound, so its requests ignore any
        // custom sound.
        String soundString = channelId.equals(defaultChannelId) ? "" : removeExtension(req.Sound);

        // For API 26 and bigger use notification channels instead of priority and sound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Logger.logInfo("LocalNotificationHelper: creating channel (for API 26 and bigger)");
            // The channel is registered on every build, and the request's priority becomes the
            // channel importance through the offset in createChannel.
            createChannel(context, channelId, soundString, req.Priority);
        }

        // For API 25 and smaller use priority and sound directly
        else
        {
            Logger.logInfo("LocalNotificationHelper: setting priority (for API 25 and smaller)");
            //noinspection deprecation
            notificationBuilder.setPriority(channelId.equals(defaultChannelId) ? Notification.PRIORITY_HIGH : req.Priority);
            // Support custom sound
            // Look for the custom sound in the raw resources folder.
            int soundResId = context.getResources().getIdentifier(soundString, "raw", context.getPackageName());

            // If there is a sound, play it.
            if (soundResId != 0)
            {
                final Uri soundPath = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
                //noinspection deprecation
                notificationBuilder.setSound(soundPath);
            }
            else
            {
                //noinspection deprecation
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }
        }

        return notificationBuilder;
    }

    /**
     * Does blocking network I/O, which Android forbids on the main thread; showNotification calls
     * it only from a background thread. Returns null when the downloaded data does not decode as
     * an image.
     */
    private static Bitmap getBitmapFromUrl(String imageUrl) throws IOException {
        URL url = new URL(imageUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        int timeoutMS = HoustonManagerV2.getTimeoutMs();
        // A single timeout value bounds both connecting and each read.
        connection.setConnectTimeout(timeoutMS);
        connection.setReadTimeout(timeoutMS);
        connection.connect();
        try (InputStream input = connection.getInputStream())
        {
            // allow to load large bitmaps
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeStream(input, null, options);
        }
        finally
        {
            // Runs after the try-with-resources has closed the stream, on success or on exception.
            connection.disconnect();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static NotificationManager getNotificationManager(@NonNull Context context)
    {
        // Can return null, so every caller except buildLocalActivityNotification checks the result
        // before use.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
        {
            Logger.logError("LocalNotificationHelper: Failed to getSystemService NOTIFICATION_SERVICE");
        }

        return notificationManager;
    }

    private static String removeExtension(String fileName)
    {
        // Only the last dot is cut, e.g. "a.b.png" becomes "a.b"; a name with no dot is returned
        // unchanged.
        int pos = fileName.lastIndexOf(".");
        return (pos == -1) ? fileName : fileName.substring(0, pos);
    }

    public static void showNotification(@NonNull Context context, @NonNull Intent intent, String notificationId)
    {
        Logger.logInfo("LocalNotificationHelper: showNotification, nid: " + notificationId);
        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null)
        {
            Logger.logError("LocalNotificationHelper: Failed to display notification #" + notificationId);
            return;
        }

        NotificationParcel req = null;
        // Customisation JSON takes precedence; the title and body extras are read only when it is
        // absent or yields no request.
        String customisationJson = intent.getStringExtra("notification_customisation");

        if (customisationJson != null && !customisationJson.isEmpty()) 
        {
            req = NotificationParcel.fromJson(customisationJson);
        }

        if (req == null)
        {
            String title = "";
            String body = "";

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                title = extras.getString(LocalNotificationHelper.keyTitle, "");
                body = extras.getString(LocalNotificationHelper.keyMessage, "");
            }

            req = new NotificationParcel(title, body);
        }

        final NotificationCompat.Builder notificationBuilder = buildNotification(context, req);

        // Integer.parseInt throws NumberFormatException for a non-numeric ID; a missing ID reaches
        // here as "0" from the callers in this class.
        int notificationIdInt = Integer.parseInt(notificationId);

        // The notification id doubles as the request code, so distinct notifications keep distinct
        // PendingIntents; a mutability flag is required when targeting API 31 and up.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationIdInt, intent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(contentIntent);

        String imageUrl = req.ImageUrl;

        // With an image URL, nothing is posted until the download finishes. Success posts the
        // big-picture layout from the main thread. Any failure posts the plain notification
        // without BigTextStyle.
        if (imageUrl != null && !imageUrl.isEmpty())
        {
            // Load the image off the main thread, then post the big picture notification back to it
            new Thread(() -> {
                try 
                {
                    Bitmap bitmap = getBitmapFromUrl(imageUrl);

                    if (bitmap != null)
                    {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // A null big large icon hides the large icon when the notification is
                            // expanded, so the picture is not shown twice; when collapsed, the
                            // bitmap appears as the large icon.
                            final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigLargeIcon((Bitmap) null).bigPicture(bitmap);
                            notificationBuilder.setLargeIcon(bitmap);
                            notificationBuilder.setStyle(bigPictureStyle);
                            notificationManager.notify(notificationIdInt, notificationBuilder.build());
                        });
                    } 
                    else
                    {
                        // Thrown so that a null bitmap takes the same fallback path as a network
                        // error.
                        throw new IllegalArgumentException("Failed to load image from URL, ensure URL is valid.");
                    }
                } 
                catch (Exception e)
                {
                    Logger.logError("LocalNotificationHelper: " + e.getMessage());
                    notificationManager.notify(notificationIdInt, notificationBuilder.build());
                }   
            }).start();    
        }
        else 
        {
            // Without an image, BigTextStyle lets a long body expand instead of being cut to one
            // line.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(req.Body);
            notificationBuilder.setStyle(bigTextStyle);
            notificationManager.notify(notificationIdInt, notificationBuilder.build());
        }
    }

    // Show a local notification right now
    @SuppressWarnings("unused")
    public static void showLocalNotification(@NonNull Context context, @NonNull Intent intent, @NonNull Bundle extras)
    {
        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: preparing to show a local notification");

        // Mark the notification as "from notification center".
        extras.putString("mx_received_from_notification_center", "true");

        // Works on a copy, so the caller's Intent is left unchanged; the copy gets the extras,
        // including the marker set above.
        Intent tapIntent = new Intent(intent);
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tapIntent.putExtras(extras);

        Logger.logInfo("OrionNotificationBroadcastReceiver.onReceive: new tap intent: " + tapIntent);

        showNotification(context, tapIntent, extras.getString(keyNotificationId, "0"));
        // After the notification is shown, its stored entry is cleared, so a later cancel or
        // cancelAll no longer finds it.
        LocalPreferencesHelper.clearNotification(context, extras.getString(keyNotificationId, "0"));
    }

    // Show a local notification at a later date
    // returns the notificationId
    @SuppressWarnings("unused")
    public static int scheduleNotificationWithUnixTime(@NonNull Context context, String title, String message, long time, String payload, String customisation)
    {
        // The time is in epoch milliseconds; it is passed to setTimeInMillis and compared with
        // System.currentTimeMillis.
        Logger.logInfo("LocalNotificationHelper: scheduleNotificationWithUnixTime: " + time);
        final int notificationId = generateNotificationId();
        final String notificationIdString = Integer.toString(notificationId);

        if (Logger.isEnableDebug())
        {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(time);
            Logger.logInfo("LocalNotificationHelper: Scheduling, nid: " + notificationId + ", time:" + gc.getTime());
        }

        // The Intent is stored rather than sent; LocalNotificationWorker loads it by ID and hands
        // it to the receiver's handler when the delay ends.
        Intent alarmIntent = new Intent(context, OrionNotificationBroadcastReceiver.class);

        alarmIntent.putExtra(keyTime, time);
        alarmIntent.putExtra(keyTitle, title);
        alarmIntent.putExtra(keyMessage, message);
        alarmIntent.putExtra(keyNotificationId, notificationIdString);
        alarmIntent.putExtra(keyIsLocal, true);
        alarmIntent.putExtra("notification_customisation", customisation);

        if (payload != null && !payload.isEmpty()) {
            try {
                // Only top-level string values become extras, e.g. {"a":"x","n":5} adds a="x" and
                // drops n. If parsing fails, the whole payload is kept under "custom".
                JSONObject payloadDict = new JSONObject(payload);
                
                Iterator<String> keyIterator = payloadDict.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    Object value = payloadDict.get(key);

                    if (value instanceof String) {
                        alarmIntent.putExtra(key, (String) value);
                    }
                }
            }
            catch (Exception e) {
                Logger.logInfo("LocalNotificationHelper: Failed to serialise payload into dictionary, saving payload string as is with key 'custom'.");
                alarmIntent.putExtra("custom", payload);
            }
        }

        WorkRequest workRequest = new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                .setInitialDelay(Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                .addTag(notificationIdString)
                .setInputData(new Data.Builder().putString(keyNotificationId, notificationIdString).build())
                .build();
        WorkManager.getInstance(context).enqueue(workRequest);

        LocalPreferencesHelper.saveNotification(context, notificationIdString, alarmIntent);
        return notificationId;
    }

    /**
     * nextInt's bound is exclusive, so results run from 1000000000 to 2147483646: always ten
     * digits and always within int range.
     */
    public static int generateNotificationId()
    {
        // Add 1000000000 to the nid to ensure its length is 10 digits
        return random.nextInt(1147483647) + 1000000000;
    }

    public static NotificationCompat.Builder buildLocalActivityNotification(@NonNull Context context, String title, String message, int progress)
    {
        NotificationManager notificationManager = getNotificationManager(context);

        // Uses its own channel id, created below, so the ticking updates stay silent.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Orion_PushNotifications_LiveActivity_ChannelId");
        Resources resources = context.getResources();
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(message);
        notificationBuilder.setStyle(bigTextStyle);

        int smallIconResId  = resources.getIdentifier(defaultSmallIcon, "drawable", context.getPackageName());
        notificationBuilder.setSmallIcon(smallIconResId);

        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

        // Max value is 100
        int max = 100;
        // Determinate bar; the countdown passes values from 0 up to 100.
        notificationBuilder.setProgress(max, progress, false);

        // Remove the notification sound and vibrations so it can be shown in a periodic fashion
        // This call is deprecated but we need to use for backwards compatibility
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationBuilder.setSound(null);
        notificationBuilder.setVibrate(null);

        // Set true to make the notification non-escapable / non-removable
        notificationBuilder.setSilent(true);

        // The periodically updated notification uses its own silent channel;
        // channel sounds and vibrations can't be changed after creation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String name = context.getString(R.string.default_channel_name);

            if (!HoustonManagerV2.isProdEnv())
            {
                name += " " + "Orion_PushNotifications_LiveActivity_ChannelId";
            }

            NotificationChannel channel = new NotificationChannel("Orion_PushNotifications_LiveActivity_ChannelId", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.default_channel_description));
            channel.enableLights(false);

            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableVibration(false);

            // Registered again on each update; repeat registrations of the same id leave its
            // settings unchanged.
            notificationManager.createNotificationChannel(channel);
        }
        return notificationBuilder;
    }

    public static int displayLocalActivity(@NonNull Context context, String title, String message, int progress)
    {
        Logger.logInfo("LocalNotificationHelper: displayLocalActivity at " + progress + "%");

        NotificationManager notificationManager = getNotificationManager(context);

        if (notificationManager == null)
        {
            Logger.logError("displayLocalActivity: Failed to get NotificationManager");
            // Returns 0 as a failure marker instead of the fixed id.
            return 0;
        }

        final NotificationCompat.Builder notificationBuilder = buildLocalActivityNotification(context, title, message, progress);

        // Tapping opens the app's launch Activity; the fixed id is also the request code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, localActivityNotificationId, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(contentIntent);

        Notification notification = notificationBuilder.build();
        // Reusing the fixed id updates the notification in place on each tick, including the one
        // the service holds in the foreground.
        notificationManager.notify(localActivityNotificationId, notification);

        return localActivityNotificationId;
    }
}
