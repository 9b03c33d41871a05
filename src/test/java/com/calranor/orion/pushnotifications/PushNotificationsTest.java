package com.calranor.orion.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.PushRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Each line starts with the callback's kind. The notification line keeps only isRemote,
     * isForeground and id, so message, template and job are not checked anywhere.
     */
    private final PushNotificationsEvents recorder = new PushNotificationsEvents() {
        public void OnRemoteRegistrationFinished(String token, String error) { events.add("remote " + token + " " + error); }
        public void OnHoustonRegistrationFinished(String id, String status, String message) { events.add("houston " + id + " " + status + " " + message); }
        public void OnHoustonUserDataGet(String data, int code, String codeStr) { events.add("get " + code + " " + codeStr + " " + data); }
        public void OnHoustonUserDataSet(String data, int code, String codeStr) { events.add("set " + code + " " + codeStr + " " + data); }
        public void OnHoustonUserDataReset(String data, int code, String codeStr) { events.add("reset " + code + " " + codeStr + " " + data); }
        public void OnHoustonUserSegmentsGet(String data, int code, String codeStr) { events.add("segments " + code + " " + codeStr + " " + data); }
        public void OnNotificationReceived(String message, Boolean isRemote, Boolean isForeground, String id, String template, String job) {
            events.add("notification " + isRemote + " " + isForeground + " " + id);
        }
    };
    /**
     * Left empty for every user-data call in this class.
     */
    private final HashMap<String, String> accounts = new HashMap<>();
    private StandInServer server;
    private Activity activity;
    private NotificationManager notifications;
    private PushNotifications push;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        PushRoutes.install(server);
        HoustonManagerV2.setAuthUrl(server.url() + PushRoutes.BASE);
        HoustonManagerV2.setDevicesUrl(server.url() + PushRoutes.BASE);
        HoustonManagerV2.setUserDataUrl(server.url() + PushRoutes.BASE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifications = activity.getSystemService(NotificationManager.class);
        Robolectric.setupContentProvider(FirebaseInitProvider.class); // starts Firebase's default app, as Android does from the manifest
        // Built after the Firebase provider has run, and initialized with the activity before any
        // other Native call.
        push = new PushNotifications(recorder);
        push.NativeInitialize(activity);
        // Both foreground options start off, so a test gets a notification event only if it
        // enables them.
        push.NativeEnableNotificationsInForeground(false);
        push.NativeEnableForegroundNotificationsCallback(false);
    }

    @After
    public void tearDown() {
        server.stop();
        // Restores the timeout of 20 after registrationReportsRefusedAuthenticationAndTimeouts
        // lowers it to 1.
        push.NativeSetTimeout(20);
        // Drops the WorkManager installed by the scheduling test, so the next test does not reuse
        // it.
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * A missing event fails after 10 s rather than returning null.
     */
    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        return event;
    }

    @Test
    public void launchFromANotificationIsReportedOnce() throws Exception {
        // Marks the launch as coming from a remote notification with id n1 that was opened from
        // the notification center.
        Intent launch = new Intent().putExtra("mx_remote", "true").putExtra("mx_id", "n1")
                .putExtra("mx_received_from_notification_center", "true");
        Activity opened = Robolectric.buildActivity(Activity.class, launch).setup().get();
        push.NativeCheckAppWasOpenedViaNotification(opened);
        // The second check on the same activity must not report again, as the empty queue below
        // shows.
        push.NativeCheckAppWasOpenedViaNotification(opened);
        // The launch is reported as remote, not foreground, with id n1.
        assertEquals("notification true false n1", next());
        assertTrue(events.isEmpty());
    }

    @Test
    public void permissionIsCheckedRequestedAndItsSettingsOpened() {
        // With notifications disabled the permission check must return false.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(push.NativeCheckNotificationPermission());
        push.NativeRequestNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        push.NativeOpenDeviceNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void refreshedTokenIsRegisteredWithHouston() throws Exception {
        push.NativeSetToken("");
        assertEquals("", push.NativeGetToken()); // no token yet: a fetch from FCM starts, which can't answer here
        // The failed FCM fetch is delivered through the main looper, so it is pumped here for up
        // to 10 s.
        for (long end = System.currentTimeMillis() + 10000; events.isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The token part is empty, hence the two spaces before the error text.
        assertEquals("remote  Fetching FCM registration APN token failed", next());
        push.NativeSetToken("fcm-1");
        // A token refresh in the Firebase service replaces the stored fcm-1, and the registration
        // below sends fcm-2.
        Robolectric.buildService(OrionFirebaseService.class).create().get().onNewToken("fcm-2");
        assertEquals("fcm-2", push.NativeGetToken());
        push.NativeRegisterForHoustonNotifications(false, 7, "device-1", push.NativeGetToken(), "en-US");
        // Success gives the device id, the status "registered" and an empty message.
        assertEquals("houston device-1 registered ", next());
    }

    @Test
    public void tokenResultGoesToTheEventsOfTheRegisteringCall() throws Exception {
        OrionNotificationManager.getInstance().initialize(activity, null); // no events stored, as before any initialize
        push.NativeRegisterForRemoteNotifications();
        for (long end = System.currentTimeMillis() + 10000; events.isEmpty() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The failure still reaches the recorder that PushNotifications was built with, even
        // though the manager was reinitialized with no events.
        assertEquals("remote  Fetching FCM registration APN token failed", next());
    }

    @Test
    public void registrationReportsRefusedAuthenticationAndTimeouts() throws Exception {
        push.NativeRegisterForHoustonNotifications(false, 7, "", "fcm-1", "en-US");
        assertEquals("houston  AUTHENTICATION_ERROR Houston authentication unsuccessful", next());

        // This route waits 3 s before answering, longer than the timeout of 1 set below.
        server.route("/slow/auth", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            StandInServer.reply(exchange, 200, "{}");
        });
        HoustonManagerV2.setAuthUrl(server.url() + "/slow");
        push.NativeSetTimeout(1);
        push.NativeRegisterForHoustonNotifications(false, 7, "device-1", "fcm-1", "en-US");
        // Only the prefix is checked; what follows NETWORK_ERROR is the text of the timeout
        // failure.
        assertTrue(next().startsWith("houston  NETWORK_ERROR"));
    }

    @Test
    public void userDataIsSetReadSegmentedAndResetWithLettersBeyondAscii() throws Exception {
        // All five calls are issued before any result is read, so the asserts also check that
        // answers arrive in call order. The ê checks that text beyond ASCII survives the round
        // trip.
        push.NativeSetUserData(false, 7, "device-1", "en-US", accounts, "{\"motto\":\"Forêt d'hiver\"}");
        push.NativeGetUserData(false, 7, "device-1", "en-US", accounts, "");
        push.NativeGetUserSegments(false, 7, "device-1", "en-US", accounts);
        push.NativeResetUserData(false, 7, "device-1", "en-US", accounts, "");
        // The last argument makes device-2 read device-1's data, which the reset has emptied.
        push.NativeGetUserData(false, 7, "device-2", "en-US", accounts, "device-1");
        assertEquals("set 0  {\"userId\":\"device-1\",\"data\":{\"motto\":\"Forêt d'hiver\"}}", next());
        assertEquals("get 0  {\"userId\":\"device-1\",\"data\":{\"motto\":\"Forêt d'hiver\"}}", next());
        assertEquals("segments 0  {\"userId\":\"device-1\",\"segments\":[\"motto\"]}", next());
        assertEquals("reset 0  {\"userId\":\"device-1\",\"data\":{}}", next());
        assertEquals("get 0  {\"userId\":\"device-1\",\"data\":{}}", next());
    }

    @Test
    public void userDataErrorsGiveOneCallbackEach() throws Exception {
        push.NativeSetUserData(false, 7, "device-1", "en-US", accounts, "level=3");
        // An empty device id fails authentication, giving 401 before any data request is made.
        push.NativeGetUserData(false, 7, "", "en-US", accounts, "");
        StandInServer other = new StandInServer();
        PushRoutes.install(other);
        HoustonManagerV2.setUserDataUrl(other.url() + PushRoutes.BASE); // a service that does not know the token
        push.NativeGetUserSegments(false, 7, "device-1", "en-US", accounts);
        assertEquals("set 400 Invalid Request Data. Double check all parameters. ", next());
        assertEquals("get 401 Houston authentication unsuccessful ", next());
        assertEquals("segments 401 INVALID_TOKEN {\"code\":401,\"code_str\":\"INVALID_TOKEN\"}", next());
        // After the three failures no second callback may arrive within half a second.
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        other.stop();
    }

    @Test
    public void scheduledNotificationIsShownAtItsTimeUnlessCleared() throws Exception {
        // One WorkManager per application, as the manifest's provider starts it in each app process.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(activity.getApplication(), new Configuration.Builder().build()));
        // Enabled so the notification is shown even though the test process counts as foreground.
        push.NativeEnableNotificationsInForeground(true);
        // Cleared right after scheduling, one second before it would fire.
        int cleared = push.NativeScheduleLocalNotificationWithSeconds("Old", "Cleared", 1, "");
        int later = push.NativeScheduleLocalNotificationWithSeconds("Later", "In an hour", 3600, "");
        int laterCustom = push.NativeScheduleLocalNotificationWithSeconds(3600, "in-an-hour", "");
        // The time is in milliseconds, one second ahead. The JSON payload's keys become extras on
        // the notification's tap intent.
        int id = push.NativeScheduleLocalNotificationWithUnixTime("Energy", "Full", System.currentTimeMillis() + 1000, "{\"reward\":\"gems\"}");
        push.NativeClearScheduledNotification(cleared);
        // The worker shows the notification first and clears its stored entry after.
        for (int i = 0; i < 400 && (shadowOf(notifications).getNotification(id) == null || LocalPreferencesHelper.getNotifications(activity).size() > 2); i++) {
            // The loop runs at most 400 rounds of about 50 ms each, until the notification shows
            // and only two entries stay stored.
            Thread.sleep(50); // WorkManager reads the wall clock
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        Notification shown = shadowOf(notifications).getNotification(id);
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("gems", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("reward"));
        assertNull(shadowOf(notifications).getNotification(cleared));
        assertNull(shadowOf(notifications).getNotification(later));
        assertNull(shadowOf(notifications).getNotification(laterCustom));
        // The two one-hour notifications stay stored; the cleared one and the one that fired are
        // gone.
        assertEquals(2, LocalPreferencesHelper.getNotifications(activity).size());
        // No event, because setUp turned the foreground callback off.
        assertTrue(events.isEmpty());
    }

    @Test
    public void receiverFollowsTheForegroundSettingsAndAlwaysShowsInBackground() throws Exception {
        // A local alarm with no mx_id, so every reported id below is empty.
        Intent alarm = new Intent().putExtra("mx_notificationId", "1000000001").putExtra("mx_title", "T").putExtra("mx_local", true);
        OrionNotificationBroadcastReceiver receiver = new OrionNotificationBroadcastReceiver();
        // Foreground display is off from setUp, so nothing is shown or reported.
        receiver.onReceive(activity, new Intent(alarm));
        assertNull(shadowOf(notifications).getNotification(1000000001));
        assertTrue(events.isEmpty());

        push.NativeEnableNotificationsInForeground(true);
        push.NativeEnableForegroundNotificationsCallback(true);
        receiver.onReceive(activity, new Intent(alarm));
        // Local, foreground, empty id.
        assertEquals("notification false true ", next());
        // The shown notification's tap intent launches an activity, which is reported as not
        // foreground.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1000000001).contentIntent).getSavedIntent();
        push.NativeCheckAppWasOpenedViaNotification(Robolectric.buildActivity(Activity.class, tap).get());
        assertEquals("notification false false ", next());

        // Robolectric's ActivityManager is told this process is cached, so the receiver treats the
        // app as in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(background));
        push.NativeEnableNotificationsInForeground(false);
        // In the background the notification shows even with foreground display off, and no event
        // is sent.
        receiver.onReceive(activity, alarm.putExtra("mx_notificationId", "1000000002"));
        assertNotNull(shadowOf(notifications).getNotification(1000000002));
        assertTrue(events.isEmpty());
    }

    @Test
    public void liveActivityCountsDownUntilStopped() {
        // The call starts a service whose intent is read back below to build the
        // LocalActivityTimer.
        push.NativeStartLocalActivity("Raid", "Soon", 10, 1);
        ServiceController<LocalActivityTimer> timer = Robolectric.buildService(LocalActivityTimer.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The timer runs as a foreground service under the shared live-activity notification id.
        assertEquals(LocalNotificationHelper.localActivityNotificationId, shadowOf(timer.get()).getLastForegroundNotificationId());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        push.NativeStopLocalActivity();
        // Stopping sends the service a second start command, delivered here as start id 2.
        timer.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
        Notification last = shadowOf(notifications).getNotification(LocalNotificationHelper.localActivityNotificationId);
        // The last update left the progress at 30.
        assertEquals(30, last.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void incomingPushesAreShownAndReported() throws Exception {
        push.NativeEnableNotificationsInForeground(true);
        push.NativeEnableForegroundNotificationsCallback(true);
        OrionFirebaseService service = Robolectric.buildService(OrionFirebaseService.class).create().get();
        Bundle message = new Bundle();
        // The gcm.n keys give the RemoteMessage a notification part with the title Season;
        // mx_remote and mx_id become the reported flags and id.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Season");
        message.putString("mx_remote", "true");
        message.putString("mx_id", "n-7");
        service.onMessageReceived(new RemoteMessage(message));
        Bundle helpshift = new Bundle();
        // Origin helpshift is handled apart: it is shown on the Helpshift channel and reported
        // with an empty id.
        helpshift.putString("origin", "helpshift");
        helpshift.putString("alert", "Support replied");
        service.onMessageReceived(new RemoteMessage(helpshift));
        service.onMessageReceived(new RemoteMessage(new Bundle())); // data only: not shown
        ShadowLooper.idleMainLooper();
        assertEquals("notification true true n-7", next());
        assertEquals("notification true true ", next());
        // Only the first two messages produce notifications; the empty data-only message adds
        // none.
        assertEquals(2, shadowOf(notifications).size());
        // The Helpshift notification is posted with id 0.
        Notification support = shadowOf(notifications).getNotification(0);
        assertEquals("Support replied", support.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LocalPreferencesHelper.HelpshiftNotificationChannelId, support.getChannelId());
    }
}
