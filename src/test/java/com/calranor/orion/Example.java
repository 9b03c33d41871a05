/*
 * Plays one run of every plug-in area from a single Robolectric test method, all sharing one
 * Activity and one local HTTP server. Each section installs its routes on that server, points the
 * plug-in's URLs at it, makes its calls and waits for the answers its callbacks print. Waiting
 * means polling a queue, a semaphore or a counter while idling Robolectric's main looper, because
 * work posted to the main thread runs only when the test idles it. Sections run in a fixed order,
 * and later ones meet state left by earlier ones, such as started activities that msdk drains.
 */
package com.calranor.orion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.startup.InitializationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.monetisationcore.StoreEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.eos.EOSBillingService;
import com.calranor.orion.monetisationcore.eos.EOSMonetisation;
import com.calranor.orion.monetisationcore.eos.EOSMonetisationEvents;
import com.calranor.orion.pushnotifications.HoustonManagerV2;
import com.calranor.orion.pushnotifications.LocalActivityTimer;
import com.calranor.orion.pushnotifications.OrionFirebaseService;
import com.calranor.orion.pushnotifications.PushNotifications;
import com.calranor.orion.pushnotifications.PushNotificationsEvents;
import com.evrivel.mobile.eossdk.EOSAuthHandlerActivity;
import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayId;
import com.fenvitix.FacebookLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.config.INTLConfigException;
import com.fenvitix.api.push.INTLLocalNotification;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.AutoLoginInterface;
import com.fenvitix.core.push.PushInterface;
import com.fenvitix.ubisoft.UbisoftConstants;
import com.fenvitix.ubisoft.UbisoftWebActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.AndroidKeyStoreStandIn;
import standin.EosRoutes;
import standin.IntlRoutes;
import standin.PushRoutes;
import standin.StandInServer;
import standin.StoreRoutes;

/**
 * The example: plays the game engine's part. It builds the game Activity, starts the stand-in servers
 * on 127.0.0.1, calls each facade and plug-in entry with Java events objects and prints every event
 * it gets back. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Every callback in the sections prints through here, so the whole run reads as one transcript
     * on standard output, each line tagged [example].
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * The single test method. An exception from any section ends the run at that point, so the
     * later sections and the server stop are skipped.
     */
    @Test
    public void run() throws Exception {
        print("started");
        // setup() takes the Activity through create, start and resume, so every plug-in below is
        // handed an already resumed host Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One server serves every section. Each section adds its own routes and builds its
        // endpoint URLs from server.url().
        StandInServer server = new StandInServer();
        print("stand-in server at " + server.url());
        print("custom tab scheme: " + activity.getString(com.calranor.webview.R.string.custom_tabs_scheme));

        // Order matters here. googleStore and eos both point Utils at the server before their
        // calls, and push starts WorkManager and Firebase's default app through their providers
        // before intl builds OrionFirebaseService again. msdk discards activities that the earlier
        // sections started.
        googleStore(activity, server);

        amazonStore(activity, server);

        eos(activity, server);

        push(activity, server);

        privacy(activity, server);

        intl(activity, server);

        msdk(activity, server);

        // Reached only when every section returned without throwing.
        server.stop();
        print("done");
    }

    // Monetisation with the Google Play store, Houston and Codashop
    void googleStore(Activity activity, StandInServer server) throws Exception {
        // The routes are installed before Utils.setHoustonUrl sends the monetisation requests to
        // this server.
        StoreRoutes.install(server);
        Utils.setHoustonUrl(server.url());
        // store.events is what Monetisation receives, and store.next() is called after each
        // request and before the next one is made, so the calls go out one at a time.
        StoreEvents store = new StoreEvents(line -> print("google " + line));
        Monetisation monetisation = new Monetisation(store.events);
        // Set before NativeInitialise, so the username is already in place when the store starts.
        monetisation.NativeSetApplicationUsername("player-1");
        // The 4th argument asks for the dynamic store packs, which then report the initialisation.
        monetisation.NativeInitialise(activity, 1234, "en-US", true);
        store.next();
        monetisation.NativeQueryInventory(new String[] {"gems_small", "vip_monthly"});
        store.next();
        monetisation.NativePurchaseProduct("gems_small");
        store.next();
        // gems_unknown is not among the products queried above, so this purchase uses a product id
        // outside the inventory.
        monetisation.NativePurchaseProduct("gems_unknown");
        store.next();
        monetisation.NativeQueryPurchases();
        store.next();
        // The same receipt and signature go to both validation calls; V2 adds the country "USA"
        // and an empty JSON object as its extra arguments.
        String receipt = "{\"productId\":\"gems_small\",\"purchaseToken\":\"token-1\"}";
        monetisation.NativeValidatePurchase("gems_small", receipt, "signature-1", "");
        store.next();
        monetisation.NativeValidatePurchaseV2("gems_small", receipt, "signature-1", "", "USA", "{}");
        store.next();
        monetisation.NativeGetFeedDynamicStore();
        store.next();
        monetisation.NativeGetProductsDynamicStore();
        store.next();
        monetisation.NativeGetActiveSubscriptions();
        store.next();
        // The NativeCodashop calls form a chain: the simulated purchase's event message is parsed
        // as JSON for its orderId, and the consume call takes that orderId after the
        // pending-transactions query.
        monetisation.NativeCodashopSimulatePurchase(StoreRoutes.GAME_KEY, "player-1", "gems_small", "0.99", "USD");
        String orderId = new org.json.JSONObject(store.next().message()).getString("orderId");
        monetisation.NativeCodashopGetPendingTransactions(StoreRoutes.GAME_KEY, "player-1");
        store.next();
        monetisation.NativeCodashopConsumeTransaction(StoreRoutes.GAME_KEY, "player-1", orderId);
        store.next();
        // No event is awaited after NativeFinalise; amazonStore next builds a separate
        // Monetisation.
        monetisation.NativeFinalise();
    }

    // Monetisation with the Amazon Appstore
    void amazonStore(Activity activity, StandInServer server) throws Exception {
        StoreEvents store = new StoreEvents(line -> print("amazon " + line));
        // The second argument, true, selects the Amazon Appstore variant of Monetisation; the
        // StoreEvents pattern is the same as in googleStore.
        Monetisation monetisation = new Monetisation(store.events, true);
        monetisation.NativeSetApplicationUsername("player-1");
        // false asks for no dynamic store packs, unlike googleStore, so the Amazon run makes no
        // dynamic-store calls.
        monetisation.NativeInitialise(activity, 1234, "en-US", false);
        store.next();
        monetisation.NativeQueryInventory(new String[] {"gems_small", "vip_monthly"});
        store.next();
        monetisation.NativePurchaseProduct("gems_small");
        store.next();
        monetisation.NativePurchaseProduct("gems_unknown");
        store.next();
        monetisation.NativeQueryPurchases();
        store.next();
        // The Amazon validation passes receipt-1 as both the receipt and the signature, and
        // token-1 as the fourth argument, where googleStore passed an empty string.
        monetisation.NativeValidatePurchase("gems_small", "receipt-1", "receipt-1", "token-1");
        store.next();
        monetisation.NativeFinalise();
    }

    // EOS store, sign-in and overlay
    void eos(Activity activity, StandInServer server) throws Exception {
        // The EOS routes go on the shared server, and the key store install runs before any EOS
        // call is made.
        EosRoutes.install(server);
        AndroidKeyStoreStandIn.install();
        // Set again because this section makes its own requests through Utils.
        Utils.setHoustonUrl(server.url());
        // Every event line the listener sees is added here, and each EOS call below is followed by
        // one poll. A poll that times out after five seconds returns null and the run goes on, so
        // a missing event shows only as a missing print line.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        EOSMonetisationEvents events = new EOSMonetisationEvents() {
            // Prints the line and queues it, so each listener below needs only to format its
            // arguments.
            void event(String line) {
                print("eos " + line);
                received.add(line);
            }
            public void OnEOSInitialisedListener(int code, String result) { event("initialised: " + code + " " + result); }
            public void OnEOSLoginListener(int code, String result) { event("login: " + code + " " + result); }
            public void OnEOSLogoutListener(int code, String result) { event("logout: " + code + " " + result); }
            public void OnProductOwnershipCheckedListener(String id, boolean owned) { event("owned " + id + ": " + owned); }
            public void OnProductPurchasedListener(int code, String msg, String detail) { event("purchased: " + code + " " + msg + " " + detail); }
            public void OnValidatePurchaseListener(int code, String msg, String detail) { event("validated: " + code + " " + msg + " " + detail); }
            public void OnValidatePurchaseV2Listener(int code, String msg, String detail) { event("validated V2: " + code + " " + msg + " " + detail); }
            public void OnPurchaseCompletedListener(int code, String msg, String detail) { event("purchase completed: " + code + " " + msg + " " + detail); }
            public void OnInventoryReceivedListener(int code, String msg, String detail) { event("inventory: " + code + " " + msg + " " + detail); }
        };
        // One EOSMonetisation object is used for initialise, login, logout, the store calls and
        // shutdown.
        EOSMonetisation eos = new EOSMonetisation(events);

        // The mistake: a product id that is not the one of the login scheme resource
        eos.NativeEOSInitialise(activity, "offline-jwt", "game", "deployment", "otherid", "sandbox");
        // The rejected first initialisation is also awaited, so its event is not taken by the poll
        // meant for the second one.
        received.poll(5, TimeUnit.SECONDS);
        // orionexample matches the eos.orionexample scheme of the redirect below.
        eos.NativeEOSInitialise(activity, "offline-jwt", "game", "deployment", "orionexample", "sandbox");
        received.poll(5, TimeUnit.SECONDS);
        print("eos is initialised: " + eos.NativeEOSIsInitialised());

        // The login page opens in a browser, which redirects to the login scheme; then the game resumes
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        // A browser activity that takes https VIEW intents is registered, so NativeEOSLogin has an
        // activity it can start for its login page. The registration stays in the package manager
        // for the rest of the run.
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("https");
        Shadows.shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, pages);
        eos.NativeEOSLogin();
        Intent opened = null;
        // Reads the activities the shadow recorded up to 50 times, 100 ms apart (about five
        // seconds). Started intents that are not https are skipped, and the loop stops at the
        // first https one.
        for (int i = 0; i < 50 && (opened == null || !"https".equals(opened.getScheme())); i++, Thread.sleep(100)) {
            opened = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        print("eos login page opened: " + opened.getData());
        // The redirect the login page would send: the eos.orionexample scheme carrying an
        // authorisation code in the query.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("eos.orionexample://auth?code=example-code"));
        // Resolving the intent shows which manifest activity takes that scheme; that activity is
        // then built with the same intent.
        print("eos redirect handled by: " + activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        // Only create() is run. The print then reads whether the handler finished itself and which
        // activity it started to return to.
        Activity handler = Robolectric.buildActivity(EOSAuthHandlerActivity.class, redirect).create().get();
        print("eos redirect screen finishing: " + handler.isFinishing() + ", back to " + Shadows.shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        // The login event is polled only after the game Activity resumes.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        received.poll(5, TimeUnit.SECONDS);
        print("eos is logged in: " + eos.NativeEOSIsLoggedIn());
        eos.NativeEOSLogout();
        received.poll(5, TimeUnit.SECONDS);

        // The inventory query, the ownership check and the purchase each get one poll, in that
        // order.
        eos.NativeEOSQueryInventory(true);
        received.poll(5, TimeUnit.SECONDS);
        eos.NativeEOSCheckProductOwnership("item_gems_small");
        received.poll(5, TimeUnit.SECONDS);
        // The offer id is passed twice, followed by the namespace, the price 0.99 and the currency
        // USD.
        eos.NativeEOSPurchaseProduct("offer_gems_small", "offer_gems_small", "namespace", 0.99, "USD");
        received.poll(5, TimeUnit.SECONDS);

        // Playing the native side after a paid checkout: the entitlement token goes to Houston
        JSONObject token = new JSONObject().put("entitlementId", "entitlement-1").put("audienceItemId", "item_gems_small")
                .put("price", "$0.99").put("priceDecimal", 0.99).put("priceCurrency", "USD");
        // A new EOSBillingService on the same events object, so its validation event lands on the
        // same queue as the EOSMonetisation events.
        new EOSBillingService(events).OnValidateEntitlementForPurchase(token.toString());
        received.poll(5, TimeUnit.SECONDS);

        // Playing the native side of the overlay: open a local page, then close it
        File store = new File(activity.getCacheDir(), "store.html");
        Files.writeString(store.toPath(), "<html><body>Store</body></html>");
        // The same overlay id is passed to LoadURL and EndWebview, so the close targets the
        // overlay that was opened.
        EOSOverlayId overlay = new EOSOverlayId(1, 1);
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
        // The child count before loading, printed beside the count after, so an added WebView
        // shows as a change.
        int views = root.getChildCount();
        EOSOverlay.WidgetManager.LoadURL(overlay, "file://" + store, new String[0], "", null);
        // Idling runs whatever LoadURL posted to the main thread before the root's children are
        // searched.
        ShadowLooper.idleMainLooper();
        WebView web = null;
        // Keeps the last WebView among the root's children; web stays null if none was added.
        for (int i = 0; i < root.getChildCount(); i++) {
            web = root.getChildAt(i) instanceof WebView ? (WebView) root.getChildAt(i) : web;
        }
        print("eos overlay opened: " + Shadows.shadowOf(web).getLastLoadedUrl() + ", views " + views + " -> " + root.getChildCount());
        EOSOverlay.WidgetManager.EndWebview(overlay, 1);
        // Idling again runs the work EndWebview posted before the child count is read a second
        // time.
        ShadowLooper.idleMainLooper();
        print("eos overlay closed: views " + root.getChildCount());

        eos.NativeEOSShutdown();
        // Waits up to 50 × 100 ms for NativeEOSIsInitialised to turn false; the value is then
        // printed whether or not it changed.
        for (int i = 0; i < 50 && eos.NativeEOSIsInitialised(); i++) {
            Thread.sleep(100);
        }
        print("eos is initialised after shutdown: " + eos.NativeEOSIsInitialised());
    }

    // Push and local notifications
    void push(Activity activity, StandInServer server) throws Exception {
        // The auth, devices and user-data URLs all point at the same PushRoutes base on the shared
        // server.
        PushRoutes.install(server);
        HoustonManagerV2.setAuthUrl(server.url() + PushRoutes.BASE);
        HoustonManagerV2.setDevicesUrl(server.url() + PushRoutes.BASE);
        HoustonManagerV2.setUserDataUrl(server.url() + PushRoutes.BASE);
        // Each push callback queues its line here; the polls below take as many lines as the calls
        // before them should answer.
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
        Robolectric.setupContentProvider(FirebaseInitProvider.class); // starts Firebase's default app, as Android does from the manifest
        // Called only after both providers are set up.
        push.NativeInitialize(activity);
        push.NativeRequestNotificationPermission();
        // Prints the first permission the Activity requested, next to the result of the permission
        // check.
        print("push: permission requested " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                + ", enabled " + push.NativeCheckNotificationPermission());

        push.NativeSetToken("fcm-token-1"); // FCM's own token needs Google's servers
        print("push: token " + push.NativeGetToken());
        // The token set just before is read back and passed in; one answer is awaited, up to ten
        // seconds.
        push.NativeRegisterForHoustonNotifications(false, 42, "device-1", push.NativeGetToken(), "en-US");
        answers.poll(10, TimeUnit.SECONDS);
        // The same empty accounts map is used for all five user-data calls.
        HashMap<String, String> accounts = new HashMap<>();
        push.NativeSetUserData(false, 42, "device-1", "en-US", accounts, "{\"level\":7,\"guild\":\"north\"}");
        push.NativeGetUserData(false, 42, "device-1", "en-US", accounts, "");
        push.NativeGetUserSegments(false, 42, "device-1", "en-US", accounts);
        push.NativeResetUserData(false, 42, "device-1", "en-US", accounts, "");
        push.NativeSetUserData(false, 42, "device-1", "en-US", accounts, "level=7"); // a mistake: not JSON
        // Five polls for the five user-data calls above, each up to ten seconds.
        for (int i = 0; i < 5; i++) answers.poll(10, TimeUnit.SECONDS);

        // A local notification in a second: WorkManager runs the Worker, which hands it to the Receiver.
        push.NativeEnableNotificationsInForeground(true);
        push.NativeEnableForegroundNotificationsCallback(true);
        // The returned id is the notification id that the loop below looks for in the
        // NotificationManager shadow.
        int id = push.NativeScheduleLocalNotificationWithSeconds("Energy full", "Come back and play", 1, "{\"reward\":\"gems\"}");
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Up to 100 rounds of a 50 ms wall-clock sleep plus 50 ms of main-looper time, stopping as
        // soon as the notification is posted.
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(id) == null; i++) {
            Thread.sleep(50); // WorkManager reads the wall clock, the main looper runs on Robolectric's
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        Notification shown = shadowOf(notifications).getNotification(id);
        print("push: notification shown " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the Intent inside the notification's content PendingIntent, so the
        // Activity built from it opens as a tap would open it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        push.NativeCheckAppWasOpenedViaNotification(Robolectric.buildActivity(Activity.class, tap).setup().get());

        // The live-activity countdown: the system starts the foreground service the call asks for.
        push.NativeStartLocalActivity("Raid", "Starts soon", 4, 1);
        // Builds the service from the next started-service intent the application recorded, then
        // runs onCreate and onStartCommand with flags 0 and start id 1.
        LocalActivityTimer timer = Robolectric.buildService(LocalActivityTimer.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        // Four rounds, each advancing the main looper by one second and then reading
        // EXTRA_PROGRESS from notification 99999.
        for (int second = 1; second <= 4; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            print("push: live activity " + shadowOf(notifications).getNotification(99999).extras.getInt(Notification.EXTRA_PROGRESS) + "%");
        }
        // Whether the service stopped itself once the rounds ended.
        print("push: live activity service stopped " + shadowOf(timer).isStoppedBySelf());

        // An incoming push, as FCM would deliver it to the declared messaging service.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1"); // the message carries a notification
        message.putString("gcm.n.title", "Season 2");
        message.putString("gcm.n.body", "The new season has started");
        message.putString("mx_id", "n-7");
        message.putString("mx_remote", "true");
        // onMessageReceived is called directly on a created OrionFirebaseService, so no FCM
        // connection is needed; idling then runs what the service posted to the main thread.
        Robolectric.buildService(OrionFirebaseService.class).create().get().onMessageReceived(new RemoteMessage(message));
        ShadowLooper.idleMainLooper();
        // Finds the pushed notification by its title among all posted notifications, since its id
        // is not known here.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("Season 2".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                print("push: push shown " + n.extras.getString(Notification.EXTRA_TEXT) + " on channel " + n.getChannelId());
            }
        }
    }

    // Privacy core, age signals and the custom-tab web view
    void privacy(Activity activity, StandInServer server) throws Exception {
        // Each privacy endpoint's static URL is pointed at the shared server before PrivacyCore is
        // built.
        standin.PrivacyRoutes.install(server);
        com.calranor.orion.privacycore.network.ServerUrls.GeoIp = server.url() + "/geoip";
        com.calranor.orion.privacycore.network.ServerUrls.PrivacyRules = server.url() + "/privacy-rules/";
        com.calranor.orion.privacycore.network.ServerUrls.Consent = server.url() + "/consent";
        com.calranor.orion.privacycore.network.ServerUrls.UserPrivacy = server.url() + "/user-privacy";
        com.calranor.orion.privacycore.network.ServerUrls.KeyValue = server.url() + "/keyvalue";
        // The key for app 1001; the register, delete and cancel calls below all pass 1001 together
        // with this key.
        String houstonKey = standin.PrivacyRoutes.HOUSTON_KEYS.get(1001);

        // A local listener class: every callback prints a line, keeps one string as body and
        // releases one permit.
        class Events implements com.calranor.orion.privacycore.PrivacyCoreEvents {
            /**
             * Starts with no permits. Each event adds one and each await takes one, so an extra
             * event leaves a permit behind and the next await returns at once.
             */
            final java.util.concurrent.Semaphore received = new java.util.concurrent.Semaphore(0);
            String body;

            /**
             * Up to 500 tries of 20 ms, idling the main looper after each failed try: about ten
             * seconds before it gives up silently.
             */
            void await() throws InterruptedException {
                for (int i = 0; i < 500 && !received.tryAcquire(20, java.util.concurrent.TimeUnit.MILLISECONDS); i++) {
                    org.robolectric.shadows.ShadowLooper.idleMainLooper();
                }
            }

            void event(String line, String body) {
                print("privacy: " + line);
                // Only the latest event's body is kept. The cancel call reads requestId from the
                // delete answer, so it must come directly after that delete's await.
                this.body = body;
                received.release();
            }

            public void OnInitialized(String userRegion, String error) {
                // The error string is kept as the body of this event.
                event("OnInitialized(" + userRegion + ", \"" + error + "\")", error);
            }

            public void OnUserAgeRangeReceived(int outcome, boolean priority, int ageFrom, int ageTo, String cause, int playAgeStatus, int ageRangeSource, int errorCode) {
                event("OnUserAgeRangeReceived(" + outcome + ", " + priority + ", " + ageFrom + ", " + ageTo + ", " + cause + ", "
                        + playAgeStatus + ", " + ageRangeSource + ", " + errorCode + ")", cause);
            }

            public void OnDeleteAccountRequested(String body, int statusCode) {
                event("OnDeleteAccountRequested(" + body + ", " + statusCode + ")", body);
            }

            public void OnDeleteAccountCancelled(String body, int statusCode) {
                event("OnDeleteAccountCancelled(" + body + ", " + statusCode + ")", body);
            }

            public void OnAccountRegistered(String body, int statusCode) {
                event("OnAccountRegistered(" + body + ", " + statusCode + ")", body);
            }

            public void OnHoustonPrivacyRulesReceived(String body, int statusCode) {
                event("OnHoustonPrivacyRulesReceived(" + body + ", " + statusCode + ")", body);
            }
        }
        Events events = new Events();
        com.calranor.orion.privacycore.PrivacyCore core = new com.calranor.orion.privacycore.PrivacyCore(activity, events, false);
        // The answer to Initialize is awaited before the age is set and the getters are read.
        core.Initialize("com.calranor", "privacy-v2", 5, null, null, false);
        events.await();
        // The age is set before the getters, so the regulation, ages and rules printed next
        // reflect age 15.
        core.SetUserAge(15);
        print("privacy: regulation " + core.GetUserRegulation() + ", consent " + core.GetIsConsent() + ", ages "
                + core.GetAgeFrom() + "-" + core.GetAgeTo() + ", features " + java.util.Arrays.toString(core.GetFeaturesAllowed())
                + ", analytics " + java.util.Arrays.toString(core.GetAnalyticsRules()) + ", marketing "
                + java.util.Arrays.toString(core.GetMarketingRules()) + ", ATT trigger " + core.GetAppTrackingTransparencyTrigger());
        print("privacy: \"" + core.GetTranslation("fr", "CA", "ConsentTitle") + "\", " + core.GetLegalUrl("PrivacyPolicy"));

        core.RequestHoustonPrivacyRules("FR", "", "", "");
        events.await();
        core.RequestRegisterAccount(1001, houstonKey, "orion-app", "dna-0001");
        events.await();
        java.util.HashMap<String, String> consents = new java.util.HashMap<>();
        consents.put("newsletter", "false");
        core.RequestDeleteAccount(1001, houstonKey, "orion-app", "profileId", "player-0001", false, "game-0001", consents, "3");
        events.await();
        // The requestId comes from the body of the delete answer just awaited.
        core.RequestCancelDeleteAccount(1001, houstonKey, new org.json.JSONObject(events.body).getString("requestId"));
        events.await();
        // Age signals from the library's fake manager: shared, aged 13 to 15, tier A; the project minimum is 16.
        core.GetUserAgeRangeStatus(16, 13, 15, 1, 1);
        events.await();

        // The engine's native privacy library drives the old request and crypto bridge.
        long timestamp = System.currentTimeMillis() / 1000;
        // Constructed once before its static helpers are called.
        new com.calranor.privacycore.EncryptionHelper();
        String payload = com.calranor.privacycore.EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(
                1001, houstonKey, timestamp, "orion-app", "profileId", "player-0002", true);
        com.calranor.privacycore.NetworkRequest request = new com.calranor.privacycore.NetworkRequest();
        // Headers are passed as a flat array of alternating names and values: Content-Type, then
        // date in RFC 7231 form.
        request.ExecuteRequest(7, 0, server.url() + "/user-privacy/accounts/delete", "POST", new String[] {"Content-Type",
                "application/json", "date", com.calranor.privacycore.EncryptionHelper.ConvertToRfc7231(timestamp)}, 5000, payload);
        // Requests of one NetworkRequest run in order: the answer to this Java one follows the native one.
        request.ExecuteRequest(server.url() + "/privacy-rules/?countryCode=KR", "GET",
                (requestId, address, status, body, headers) -> events.event("old bridge answered " + status + " " + body, body),
                new String[0], 5000, null);
        // Awaits the old bridge's answer, delivered through the lambda's events.event call.
        events.await();

        // The custom tab: opened, redirected back to the app, closed.
        org.robolectric.android.controller.ActivityController<com.calranor.webview.CustomTabsActivity> tab =
                Robolectric.buildActivity(com.calranor.webview.CustomTabsActivity.class, new android.content.Intent(
                        com.calranor.webview.CustomTabsActivity.OPEN_ACTION).putExtra(com.calranor.webview.CustomTabsActivity.URL_EXTRA,
                        "https://account.services.example/login")).setup();
        // The enabled state of the redirect filter component is printed before the tab opens and
        // again after it is destroyed.
        android.content.ComponentName filter = new android.content.ComponentName(activity, "com.calranor.orion.CustomTabsIntentFilter");
        print("web view: custom tab opened " + org.robolectric.Shadows.shadowOf(tab.get()).getNextStartedActivity().getData()
                + ", redirect filter state " + activity.getPackageManager().getComponentEnabledSetting(filter));
        // Delivers the redirect as a new intent to the running tab; the next print reads the
        // completion URL from CWebViewPlugin's static field.
        tab.newIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("orion-custom-tabs://completed?code=42")));
        print("web view: redirected back " + com.calranor.webview.CWebViewPlugin.mCustomTabsCompletionUrl + ", finishing " + tab.get().isFinishing());
        // Drives the tab to destroy, so the second filter-state print reflects the closed tab.
        tab.pause().stop().destroy();
        print("web view: closed, redirect filter state " + activity.getPackageManager().getComponentEnabledSetting(filter));

        // Page script calls the bridge; the engine has set no hooked callback yet (address 0), which the bridge reports.
        com.calranor.webview.CWebViewPluginInterfaceNative bridge = new com.calranor.webview.CWebViewPluginInterfaceNative(activity);
        bridge.call("{\"event\":\"ready\"}");
        bridge.call("CallOnHooked", "{\"event\":\"hooked\"}");
        // Prints what the bridge logged under the UbiWebview tag for the two calls made before any
        // engine callback was set.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("UbiWebview")) {
            print("web view: " + item.msg);
        }
        // the engine registers its callback; the page's hook then reaches it
        bridge.setNativeCallback(standin.Engine.webViewCallback());
        bridge.call("CallOnHooked", "{\"event\":\"hooked\"}");
        // Shows what the engine callback received from the hooked call made after registration.
        print("web view: the engine's callback got " + standin.Engine.webViewReceived());
    }

    // INTL plug-ins
    void intl(Activity activity, StandInServer server) throws Exception {
        IntlRoutes.install(server);
        // Asks for the login URL before any config is set; if it throws INTLConfigException, the
        // printed message names the missing key.
        try {
            UbisoftConstants.getUbiWebAuthUrl();
        } catch (INTLConfigException e) {
            print("intl: login url before the config: " + e.getMessage());
        }
        // The config is filled before INTLSDK.initialize and before any channel is loaded; the
        // Facebook app id comes from the app's string resources.
        INTLConfig.setConfig("FACEBOOK_APP_ID", activity.getString(R.string.facebook_app_id));
        INTLConfig.setConfig("UBI_WEB_AUTH_URL", server.url() + "/ubisoft/login");
        INTLConfig.setConfig("UBI_APP_ID_ANDROID", "example-app");
        INTLConfig.setConfig("UBI_GENOME_ID_ANDROID", "example-genome");
        INTLConfig.setConfig("UBI_CONNECT_HOST", server.url().substring("http://".length()));
        // Counts every result the observer receives across this whole section; awaitIntlResults
        // compares against this running total.
        AtomicInteger results = new AtomicInteger();
        // Results from IT.onPluginRetCallback reach this lambda through INTLSDK's observer.
        INTLSDK.initialize(activity, (observerId, result, seqId) -> {
            print("intl: " + observerId + " " + result);
            results.incrementAndGet();
        });

        // login channels, loaded as the framework does: com.fenvitix.auth.<Channel>Auth(String seqId)
        AuthInterface facebook = (AuthInterface) Class.forName("com.fenvitix.auth.FacebookAuth").getConstructor(String.class).newInstance("seq-fb");
        print("intl: Facebook auth timeout " + facebook.getAuthOverTime());
        // The params carry the sequence id, the observer id 102 and the channel name; the second
        // argument is the permission list.
        facebook.login(new INTLBaseParams("seq-fb", 102, "Facebook", ""), "email, public_profile");
        // Reads which screen the login started for a result, without running that screen.
        print("intl: Facebook login screen " + shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // the player leaves the Facebook screen; the host hands its result on
        FacebookLifeCycleObserver.onActivityResult(64206, Activity.RESULT_CANCELED, null);
        facebook.logout(new INTLBaseParams("seq-fb", 107, "Facebook", ""));

        AuthInterface ubisoft = (AuthInterface) Class.forName("com.fenvitix.auth.UbisoftAuth").getConstructor(String.class).newInstance("seq-ubi");
        print("intl: Ubisoft auth timeout " + ubisoft.getAuthOverTime());
        // The login type travels as JSON in the params' extra field; the data argument is empty.
        ubisoft.login(new INTLBaseParams("seq-ubi", 102, "Ubisoft", "{\"ubiLoginType\":\"ubiLoginTypeFormal\"}"), "");
        awaitIntlResults(results, 3); // the Ubisoft login answers from its own thread
        ((AutoLoginInterface) ubisoft).autoLogin(new INTLBaseParams("seq-ubi", 101, "Ubisoft", ""), "");
        ubisoft.logout(new INTLBaseParams("seq-ubi", 107, "Ubisoft", ""));

        // extend calls: com.fenvitix.extend.<Channel>Extend(String seqId), methods found by name
        String[][] extendCalls = {
                {"Ubisoft", "setUbDnaEvents", "[{\"event\":\"start\"}]"}, {"Ubisoft", "createGuestFacadeAndSessionForUbiDna", "[]"},
                {"Ubisoft", "getUbDnaFacade", ""}, {"Ubisoft", "getUbUserId", ""}, {"Ubisoft", "deleteUbiUserAccount", ""},
                {"Ubisoft", "setUbLastSessionEvents", "[]"},
                {"AppsFlyer", "getAppsFlyerUID", ""}, {"AppsFlyer", "logEvent", "{\"price\":\"0.99\"}"},
                {"AppsFlyer", "logInvite", "{\"channel\":\"mail\",\"referrerId\":\"p1\"}"},
                {"AppsFlyer", "generateInviteLinkUrl", "{\"campaign\":\"spring\",\"channel\":\"mail\"}"},
                {"Firebase", "getInstanceIDAsync", ""}, {"Firebase", "setAnalyticsCollectionDisabled", ""},
                {"Firebase", "setAnalyticsCollectionEnabled", ""}};
        // The running total before the extend calls; the later waits add their expected answers to
        // it.
        int sent = results.get();
        for (String[] call : extendCalls) {
            // A new extend object for each call, loaded by channel name with the sequence id.
            Object extend = Class.forName("com.fenvitix.extend." + call[0] + "Extend").getConstructor(String.class).newInstance("seq-x");
            // Every extend method is looked up as taking (String json, String seqId); its return
            // value is printed, and any answer it sends reaches the observer separately.
            Object ret = extend.getClass().getMethod(call[1], String.class, String.class).invoke(extend, call[2], "seq-x");
            print("intl: " + call[0] + "." + call[1] + " returned " + ret);
        }

        awaitIntlResults(results, sent + 9); // 9 answers: the delete and the toggles send none, the invite link waits for the OneLink server
        // the push channel: com.fenvitix.push.<Channel>Push()
        PushInterface push = (PushInterface) Class.forName("com.fenvitix.push.FirebasePush").getConstructor().newInstance();
        // Observer id 401, the same id PushTokenManager.refreshToken reports new tokens on.
        INTLBaseParams pushParams = new INTLBaseParams("seq-push", 401, "Firebase", "");
        push.registerPush(pushParams, "player");
        push.setTag(pushParams, "news");
        push.deleteTag(pushParams, "news");
        push.addLocalNotification(pushParams, new INTLLocalNotification());
        push.clearLocalNotifications(pushParams);
        push.unregisterPush(pushParams);
        // sent + 15 is the 9 extend answers plus one answer for each of the 6 push calls.
        awaitIntlResults(results, sent + 15); // 6 push answers
        // an incoming push, as OrionFirebaseService hands it on
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Orion");
        message.putString("gcm.n.body", "Your base is ready");
        // The message carries a sent time in milliseconds along with its notification title and
        // body.
        message.putLong("google.sent_time", 1700000000000L);
        OrionFirebaseService messaging = Robolectric.buildService(OrionFirebaseService.class).create().get();
        messaging.onMessageReceived(new RemoteMessage(message));
        // onNewToken is called directly after the message, and no result count is awaited for
        // either call.
        messaging.onNewToken("example-token");

        // the Ubisoft login screen, as the native side opens it; the engine gets its result broadcast
        ContextCompat.registerReceiver(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("intl: Ubisoft login screen result " + intent.getExtras());
            }
        }, new IntentFilter("com.fenvitix.auth.UbisoftAuth"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The URL extra is read from UbisoftConstants again, now that UBI_WEB_AUTH_URL is set.
        ActivityController<UbisoftWebActivity> screen = Robolectric.buildActivity(UbisoftWebActivity.class,
                new Intent(activity, UbisoftWebActivity.class).putExtra(UbisoftConstants.UBISOFT_INTENT_URL, UbisoftConstants.getUbiWebAuthUrl())).setup();
        // The WebView is the first child of the screen's web view layout.
        WebView webView = (WebView) ((ViewGroup) screen.get().findViewById(com.calranor.orion.R.id.intl_ubisoft_web_view_layout)).getChildAt(0);
        ShadowWebView web = shadowOf(webView);
        print("intl: Ubisoft login screen opened " + web.getLastLoadedUrl());
        // Robolectric's WebView loads no page, so onPageFinished is called by hand; idling then
        // runs what the client posted.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null"); // the page's login data: signed out
        // Clicking the close button is what finishes the screen; the destroy that follows runs its
        // teardown.
        screen.get().findViewById(com.calranor.orion.R.id.intl_ubisoft_btn_close).performClick();
        print("intl: Ubisoft login screen finishing " + screen.get().isFinishing());
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits until the running total reaches count, for up to 200 rounds of idle-then-sleep 50 ms
     * (about ten seconds). count is an absolute total, not a number of new results, and a timeout
     * returns silently.
     */
    static void awaitIntlResults(AtomicInteger results, int count) throws InterruptedException {
        for (int i = 0; i < 200 && results.get() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    // MSDK plug-ins
    void msdk(Activity activity, StandInServer server) throws Exception {
        standin.MsdkRoutes.install(server);
        com.syrotro.gcloud.msdk.MSDKFriendTest.forgetFileProviderRoots();
        java.util.concurrent.atomic.AtomicInteger results = new java.util.concurrent.atomic.AtomicInteger();
        // Each result is counted and printed, along with the next activity the Activity started. A
        // chooser is unwrapped to the intent inside it, so the printed action, type and extras are
        // those of the share or message itself.
        com.syrotro.gcloud.msdk.api.MSDKPlatform.initialize(activity, (observerId, ret, seqID) -> {
            results.incrementAndGet();
            print("msdk " + seqID + " observer " + observerId + ": " + ret);
            android.content.Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            if (started != null && android.content.Intent.ACTION_CHOOSER.equals(started.getAction())) {
                started = started.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent.class);
            }
            if (started != null) {
                print("msdk   started " + started.getAction() + " " + started.getType() + " " + started.getDataString()
                        + " package=" + started.getPackage() + " text=" + started.getStringExtra(android.content.Intent.EXTRA_TEXT)
                        + " sms_body=" + started.getStringExtra("sms_body")
                        + " stream=" + started.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri.class));
            } else {
                print("msdk   started nothing");
            }
        });
        // screens the other parts started are not MSDK's
        while (org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity() != null) { }
        // Installs a package named com.instagram.android, so a package lookup such as
        // MSDKDeviceInfo.isAppInstalled finds it.
        android.content.pm.PackageInfo instagram = new android.content.pm.PackageInfo();
        instagram.packageName = "com.instagram.android";
        org.robolectric.Shadows.shadowOf(activity.getPackageManager()).installPackage(instagram);
        // Per request: the channel, then the type (10000 text, 10002 image), the desc and the
        // imagePath; the image is served by the shared server.
        String[][] requests = { // channel, type, desc, image
                {"System", "10000", "Come and play", null},
                {"System", "10002", null, server.url() + standin.MsdkRoutes.IMAGE_PATH},
                {"Instagram", "10000", "Come and play", null},
                {"SMS", "10000", "Come and play", null},
                {"System", "10000", "", null}}; // the mistake: a text share with no text
        for (int i = 0; i < requests.length; i++) {
            // loaded as the framework loads a friend channel: by class name with (String seqID)
            com.syrotro.gcloud.msdk.core.friend.IFriend friend = (com.syrotro.gcloud.msdk.core.friend.IFriend)
                    Class.forName("com.syrotro.gcloud.msdk.friend." + requests[i][0] + "Friend").getConstructor(String.class).newInstance("msdk-" + i);
            // title is left null, so no chooser title is set.
            com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo reqInfo = new com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo();
            reqInfo.type = Integer.parseInt(requests[i][1]);
            reqInfo.desc = requests[i][2];
            reqInfo.imagePath = requests[i][3];
            print("msdk " + requests[i][0] + (requests[i][0].equals("SMS") ? " sendMessage " : " share ") + reqInfo);
            // The SMS channel goes through sendMessage and the others through share, all with
            // observer id 9.
            if (requests[i][0].equals("SMS")) {
                friend.sendMessage(reqInfo, "msdk-" + i, 9);
            } else {
                friend.share(reqInfo, "msdk-" + i, 9);
            }
            // Waits until the result count exceeds i, meaning one result per request so far, for
            // up to ten seconds, idling the main looper every 10 ms. For example, the image share
            // at i = 1 waits for the second result, which can only arrive through a main-looper
            // post.
            for (long end = System.currentTimeMillis() + 10000; results.get() <= i && System.currentTimeMillis() < end; ) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        }
    }
}
