/*
 * Keeps notification intents across restarts in SharedPreferences, and also defines the extra key
 * names that the other notification classes share. Each notification's extras go into their own
 * private preferences file named by the storage prefix plus its id. A separate file holds the set
 * of all saved ids and acts as the index. saveNotification writes both files, getNotifications
 * walks the index to rebuild intents and purges ids without data, and clearNotification and
 * clearAll remove files and ids. Extras become text by marshalling the Bundle into a Parcel and
 * Base64-encoding the bytes, and are read back in reverse.
 */
package com.calranor.orion.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Helper functions used to save and retrieve local notifications.
public class LocalPreferencesHelper
{
    // Local activity notification id.
    public static final int localActivityNotificationId = 99999;

    // Notification channel id for notification scheduled via local activities.
    public static final String LocalActivityNotificationChannelId = "Orion_PushNotifications_LiveActivity_ChannelId";

    // Notification channel id for notification received via helpshift.
    public static final String HelpshiftNotificationChannelId = "Orion_PushNotifications_Helpshift_ChannelId";

    // Notification data identifiers.
    public static final String notificationKeyId = "mx_notificationId";
    public static final String notificationKeyLocalFlag = "mx_local";
    public static final String notificationKeyContent = "mx_content";
    public static final String notificationKeyTime = "mx_time";
    public static final String notificationKeyTitle = "mx_title";
    public static final String notificationKeyPayload = "custom";
    public static final String notificationKeyCustomisation = "notification_customisation";
    /**
     * The flag keys below are stored as string extras set to "true" by senders and compared
     * against "true" by readers, not as booleans.
     */
    public static final String notificationProcessedFlag = "mx_processed";
    public static final String receivedPushSignalInForegroundFlag = "mx_received_in_foreground_push";
    public static final String receivedLocalSignalInForegroundFlag = "mx_received_in_foreground_local";
    public static final String receivedLocalSignalInBackgroundFlag = "mx_received_in_background_local";
    public static final String notificationCenterFlag = "mx_received_from_notification_center";

    // Remote notification data identifiers.
    public static final String RemoteNotificationHoustonNotificationIdKey = "mx_id";
    public static final String RemoteNotificationHoustonTemplateIdKey = "mx_template";
    public static final String RemoteHoustonJobExecutionIdKey = "mx_job_execution_id";
    public static final String RemoteNotificationRemoteFlagKey = "mx_remote";
    public static final String RemoteNotificationLargeIconKey = "large_icon";

    public static final String HelpshiftNotificationKey = "helpshift";



    // Local notification string keys and file names.
    private static final String notificationIdsStorageFileName = "Orion_PushNotificationIds";
    /**
     * The ids file holds one string set under its key, and each notification gets its own file
     * named by the storage prefix plus its id, holding the serialized extras under
     * notificationStorageKey; for example, id "42" gives the prefix followed by "42".
     */
    private static final String notificationIdsStorageKey = "Orion_PushNotificationIds_Key";
    private static final String notificationStorageFileName = "Orion_PushNotification";
    private static final String notificationStorageKey = "Orion_PushNotification_Key";

    /**
     * Stores the intent's extras under the given id and adds the id to the index. Saving an
     * existing id replaces its data and leaves the set unchanged. Any exception, including one
     * from serializing, is logged and swallowed, so the caller gets no sign of failure.
     */
    public static void saveNotification(Context context, String notificationId, Intent notificationData)
    {
        Logger.logInfo("LocalPreferencesHelper: saveNotification #" + notificationId);
        try
        {

            // Save the notification to local store.
            SharedPreferences notificationSharedPreferences = context.getSharedPreferences(notificationStorageFileName + notificationId, Context.MODE_PRIVATE);
            // clear() before putString leaves the file holding only the single serialized entry,
            // dropping any keys left from an earlier save under the same id.
            SharedPreferences.Editor notificationStorageEditor = notificationSharedPreferences.edit().clear();
            notificationStorageEditor.putString(notificationStorageKey, serializeNotificationIntent(notificationData));
            notificationStorageEditor.apply();

            // Save the notification id.
            SharedPreferences idsSharedPreferences = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            // The set returned by getStringSet must not be modified, so it is copied before
            // adding; for example, {"1","2"} plus "3" becomes {"1","2","3"} and is written back
            // whole.
            Set<String> notificationIds = new HashSet<>(idsSharedPreferences.getStringSet(notificationIdsStorageKey, new HashSet<String>()));
            notificationIds.add(notificationId);
            SharedPreferences.Editor idsSharedPreferencesEditor = idsSharedPreferences.edit().clear();
            idsSharedPreferencesEditor.putStringSet(notificationIdsStorageKey, notificationIds);
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // following read in the same process already sees the new id.
            idsSharedPreferencesEditor.apply();
        }
        catch (Exception ex)
        {
            Logger.logError("LocalPreferencesHelper: saveNotification: Cannot read/write shared preferences.");
            ex.printStackTrace();
        }
    }

    /**
     * Returns the rebuilt intents in the set's unspecified iteration order. If an exception is
     * thrown partway, it returns whatever was collected before the failure.
     */
    public static List<Intent> getNotifications(Context context)
    {
        Logger.logInfo("LocalPreferencesHelper: getNotifications");
        List<Intent> notifications = new ArrayList<>();
        List<String> invalidNotificationsIds = new ArrayList<>();
        try
        {

            SharedPreferences idsSharedPreferences = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            Set<String> notificationIds = new HashSet<>(idsSharedPreferences.getStringSet(notificationIdsStorageKey, new HashSet<String>()));

            for (String id : notificationIds)
            {
                Logger.logInfo("LocalPreferencesHelper: reading notification #" + id);
                SharedPreferences notificationSharedPreferences = context.getSharedPreferences(notificationStorageFileName + id, Context.MODE_PRIVATE);
                String serializedIntentData = notificationSharedPreferences.getString(notificationStorageKey, "");
                Logger.logInfo("LocalPreferencesHelper: " + serializedIntentData);
                // A missing entry reads as the empty default, so ids whose file was cleared or
                // never written are marked invalid; a one-character string is treated the same
                // way.
                if (serializedIntentData.length() > 1)
                {
                    Intent intentData = deserializeNotificationIntent(context, serializedIntentData);
                    notifications.add(intentData);
                }
                else
                {
                    invalidNotificationsIds.add(id);
                }
            }

            // Invalid ids are purged only after the loop, and each clearNotification call rewrites
            // the ids file. The loop walks a copy, so these removals cannot disturb it.
            for (String id : invalidNotificationsIds)
            {
                clearNotification(context, id);
            }
        }
        catch (Exception ex)
        {
            Logger.logError("LocalPreferencesHelper: getNotifications: Cannot read/write shared preferences.");
            ex.printStackTrace();
        }

        return notifications;
    }

    /**
     * Empties the notification's file and removes its id from the index. An unknown id leaves the
     * set as it was and empties a file that held nothing.
     */
    public static void clearNotification(Context context, String id)
    {
        Logger.logInfo("LocalPreferencesHelper: clearNotification: " + id);
        try
        {
            // Remove the local file with the local notification data.
            SharedPreferences notificationSharedPreferences = context.getSharedPreferences(notificationStorageFileName + id, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = notificationSharedPreferences.edit().clear();
            editor.apply();

            // Clear the stored notification id.
            SharedPreferences idsSharedPreferences = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            Set<String> notificationIds = new HashSet<>(idsSharedPreferences.getStringSet(notificationIdsStorageKey, new HashSet<String>()));
            notificationIds.remove(id);

            SharedPreferences.Editor idsSharedPreferencesEditor = idsSharedPreferences.edit().clear();
            idsSharedPreferencesEditor.putStringSet(notificationIdsStorageKey, notificationIds);
            idsSharedPreferencesEditor.apply();
        }
        catch (Exception ex)
        {
            Logger.logError("LocalPreferencesHelper: clearNotification: Cannot read/write shared preferences.");
            ex.printStackTrace();
        }
    }

    /**
     * Delegates to clearNotification for each id, so the ids file is rewritten once per id and
     * ends as an empty set.
     */
    public static void clearAll(Context context)
    {
        Logger.logInfo("LocalPreferencesHelper: clearAll");
        try
        {
            // Iterate all stored ids and clear them.
            SharedPreferences idsSharedPreferences = context.getSharedPreferences(notificationIdsStorageFileName, Context.MODE_PRIVATE);
            Set<String> notificationIds = new HashSet<>(idsSharedPreferences.getStringSet(notificationIdsStorageKey, new HashSet<String>()));
            for (String id : notificationIds)
            {
                clearNotification(context, id);
            }
        }
        catch (Exception ex)
        {
            Logger.logError("LocalPreferencesHelper: clearAll: Cannot read/write shared preferences.");
            ex.printStackTrace();
        }
    }

    /**
     * Only the extras Bundle is kept; the intent's action, component and flags are not stored. The
     * bytes are Base64-encoded because the preferences store strings, and the Parcel is recycled
     * once marshall has returned its byte array.
     */
    private static String serializeNotificationIntent(Intent intent)
    {
        Bundle data = intent.getExtras();
        Parcel p = Parcel.obtain();
        data.writeToParcel(p, 0);
        byte[] bytes = p.marshall();
        p.recycle();
        return Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT);
    }

    private static Intent deserializeNotificationIntent(Context context, String serializedData)
    {
        Bundle data = new Bundle();

        Parcel p = Parcel.obtain();
        byte[] bytes = Base64.decode(serializedData, Base64.DEFAULT);
        p.unmarshall(bytes, 0, bytes.length);
        // Rewinds to the first byte so readFromParcel reads the data from the start.
        p.setDataPosition(0);

        data.readFromParcel(p);
        p.recycle();
        // The rebuilt intent names OrionNotificationManager as its explicit component and carries
        // only the restored extras.
        Intent notificationData = new Intent(context, OrionNotificationManager.class);
        notificationData.putExtras(data);
        return notificationData;
    }
}
