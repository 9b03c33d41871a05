package com.calranor.orion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.calranor.orion.pushnotifications.HoustonManagerV2;
import com.calranor.orion.pushnotifications.LocalActivityTimer;
import com.calranor.orion.pushnotifications.OrionFirebaseService;
import com.calranor.orion.pushnotifications.PushNotifications;
import com.calranor.orion.pushnotifications.PushNotificationsEvents;
import com.google.firebase.messaging.RemoteMessage;

import androidx.startup.InitializationProvider;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.PushRoutes;
import standin.StandInServer;

/**
 * The example: plays the game engine's part. It builds the game Activity, starts the stand-in servers
 * on 127.0.0.1, calls each facade and plug-in entry with Java events objects and prints every event
 * it gets back. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        print("started");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInServer server = new StandInServer();
        print("stand-in server at " + server.url());
        print("custom tab scheme: " + activity.getString(com.calranor.webview.R.string.custom_tabs_scheme));

        googleStore(activity, server);

        amazonStore(activity, server);

        eos(activity, server);

        push(activity, server);

        privacy(activity, server);

        intl(activity, server);

        msdk(activity, server);

        server.stop();
        print("done");
    }

    // Monetisation with the Google Play store, Houston and Codashop (issue 3)
    void googleStore(Activity activity, StandInServer server) throws Exception {
    }

    // Monetisation with the Amazon Appstore (issue 4)
    void amazonStore(Activity activity, StandInServer server) throws Exception {
    }

    // EOS store, sign-in and overlay (issue 5)
    void eos(Activity activity, StandInServer server) throws Exception {
    }

    // Push and local notifications (issue 6)
    void push(Activity activity, StandInServer server) throws Exception {
        PushRoutes.install(server);
        HoustonManagerV2.setAuthUrl(server.url() + PushRoutes.BASE);
        HoustonManagerV2.setDevicesUrl(server.url() + PushRoutes.BASE);
        HoustonManagerV2.setUserDataUrl(server.url() + PushRoutes.BASE);
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        PushNotifications push = new PushNotifications(new PushNotificationsEvents() {
            void event(String line) {
                print("push: " + line);
                answers.add(line);
            }
            public void OnRemoteRegistrationFinished(String token, String error) { event("remote registration " + token + " " + error); }
            public void OnHoustonRegistrationFinished(String id, String status, String message) { event("houston registration " + id + " " + status + " " + message); }
            public void OnHoustonUserDataGet(String data, int code, String codeStr) { event("user data get " + code + " " + codeStr + " " + data); }
            public void OnHoustonUserDataSet(String data, int code, String codeStr) { event("user data set " + code + " " + codeStr + " " + data); }
            public void OnHoustonUserDataReset(String data, int code, String codeStr) { event("user data reset " + code + " " + codeStr + " " + data); }
            public void OnHoustonUserSegmentsGet(String data, int code, String codeStr) { event("user segments " + code + " " + codeStr + " " + data); }
            public void OnNotificationReceived(String message, Boolean isRemote, Boolean isForeground, String id, String template, String job) {
                event("notification received " + message + " remote=" + isRemote + " foreground=" + isForeground + " mx_id=" + id);
            }
        });
        Robolectric.setupContentProvider(InitializationProvider.class); // starts WorkManager, as Android does from the manifest
        push.NativeInitialize(activity);
        push.NativeRequestNotificationPermission();
        print("push: permission requested " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                + ", enabled " + push.NativeCheckNotificationPermission());

        push.NativeSetToken("fcm-token-1"); // FCM's own token needs Google's servers
        print("push: token " + push.NativeGetToken());
        push.NativeRegisterForHoustonNotifications(false, 42, "device-1", push.NativeGetToken(), "en-US");
        answers.poll(10, TimeUnit.SECONDS);
        HashMap<String, String> accounts = new HashMap<>();
        push.NativeSetUserData(false, 42, "device-1", "en-US", accounts, "{\"level\":7,\"guild\":\"north\"}");
        push.NativeGetUserData(false, 42, "device-1", "en-US", accounts, "");
        push.NativeGetUserSegments(false, 42, "device-1", "en-US", accounts);
        push.NativeResetUserData(false, 42, "device-1", "en-US", accounts, "");
        push.NativeSetUserData(false, 42, "device-1", "en-US", accounts, "level=7"); // a mistake: not JSON
        for (int i = 0; i < 5; i++) answers.poll(10, TimeUnit.SECONDS);

        // A local notification in a second: WorkManager runs the Worker, which hands it to the Receiver.
        push.NativeEnableNotificationsInForeground(true);
        push.NativeEnableForegroundNotificationsCallback(true);
        int id = push.NativeScheduleLocalNotificationWithSeconds("Energy full", "Come back and play", 1, "{\"reward\":\"gems\"}");
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(id) == null; i++) {
            Thread.sleep(50); // WorkManager reads the wall clock, the main looper runs on Robolectric's
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        Notification shown = shadowOf(notifications).getNotification(id);
        print("push: notification shown " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        push.NativeCheckAppWasOpenedViaNotification(Robolectric.buildActivity(Activity.class, tap).setup().get());

        // The live-activity countdown: the system starts the foreground service the call asks for.
        push.NativeStartLocalActivity("Raid", "Starts soon", 4, 1);
        LocalActivityTimer timer = Robolectric.buildService(LocalActivityTimer.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        for (int second = 1; second <= 4; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            print("push: live activity " + shadowOf(notifications).getNotification(99999).extras.getInt(Notification.EXTRA_PROGRESS) + "%");
        }
        print("push: live activity service stopped " + shadowOf(timer).isStoppedBySelf());

        // An incoming push, as FCM would deliver it to the declared messaging service.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1"); // the message carries a notification
        message.putString("gcm.n.title", "Season 2");
        message.putString("gcm.n.body", "The new season has started");
        message.putString("mx_id", "n-7");
        message.putString("mx_remote", "true");
        Robolectric.buildService(OrionFirebaseService.class).create().get().onMessageReceived(new RemoteMessage(message));
        ShadowLooper.idleMainLooper();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("Season 2".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                print("push: push shown " + n.extras.getString(Notification.EXTRA_TEXT) + " on channel " + n.getChannelId());
            }
        }
    }

    // Privacy core, age signals and the custom-tab web view (issue 7)
    void privacy(Activity activity, StandInServer server) throws Exception {
    }

    // INTL plug-ins (issue 8)
    void intl(Activity activity, StandInServer server) throws Exception {
    }

    // MSDK plug-ins (issue 9)
    void msdk(Activity activity, StandInServer server) throws Exception {
    }
}
