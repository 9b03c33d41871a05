package com.calranor.orion;

import android.app.Activity;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.monetisationcore.StoreEvents;
import com.calranor.orion.monetisationcore.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.StoreRoutes;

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
        StoreRoutes.install(server);
        Utils.setHoustonUrl(server.url());
        StoreEvents store = new StoreEvents(line -> print("google " + line));
        Monetisation monetisation = new Monetisation(store.events);
        monetisation.NativeSetApplicationUsername("player-1");
        // The 4th argument asks for the dynamic store packs, which then report the initialisation.
        monetisation.NativeInitialise(activity, 1234, "en-US", true);
        store.next();
        monetisation.NativeQueryInventory(new String[] {"gems_small", "vip_monthly"});
        store.next();
        monetisation.NativePurchaseProduct("gems_small");
        store.next();
        monetisation.NativePurchaseProduct("gems_unknown");
        store.next();
        monetisation.NativeQueryPurchases();
        store.next();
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
        monetisation.NativeCodashopSimulatePurchase(StoreRoutes.GAME_KEY, "player-1", "gems_small", "0.99", "USD");
        String orderId = new org.json.JSONObject(store.next().message()).getString("orderId");
        monetisation.NativeCodashopGetPendingTransactions(StoreRoutes.GAME_KEY, "player-1");
        store.next();
        monetisation.NativeCodashopConsumeTransaction(StoreRoutes.GAME_KEY, "player-1", orderId);
        store.next();
        monetisation.NativeFinalise();
    }

    // Monetisation with the Amazon Appstore (issue 4)
    void amazonStore(Activity activity, StandInServer server) throws Exception {
        StoreEvents store = new StoreEvents(line -> print("amazon " + line));
        Monetisation monetisation = new Monetisation(store.events, true);
        monetisation.NativeSetApplicationUsername("player-1");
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
        monetisation.NativeValidatePurchase("gems_small", "receipt-1", "receipt-1", "token-1");
        store.next();
        monetisation.NativeFinalise();
    }

    // EOS store, sign-in and overlay (issue 5)
    void eos(Activity activity, StandInServer server) throws Exception {
    }

    // Push and local notifications (issue 6)
    void push(Activity activity, StandInServer server) throws Exception {
    }

    // Privacy core, age signals and the custom-tab web view (issue 7)
    void privacy(Activity activity, StandInServer server) throws Exception {
    }

    // INTL plug-ins (issue 8)
    void intl(Activity activity, StandInServer server) throws Exception {
    }

    // MSDK plug-ins (issue 9)
    void msdk(Activity activity, StandInServer server) throws Exception {
        standin.MsdkRoutes.install(server);
        java.util.concurrent.atomic.AtomicInteger results = new java.util.concurrent.atomic.AtomicInteger();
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
            }
        });
        android.content.pm.PackageInfo instagram = new android.content.pm.PackageInfo();
        instagram.packageName = "com.instagram.android";
        org.robolectric.Shadows.shadowOf(activity.getPackageManager()).installPackage(instagram);
        String[][] jobs = { // channel, type, desc, image
                {"System", "10000", "Come and play", null},
                {"System", "10002", null, server.url() + standin.MsdkRoutes.IMAGE_PATH},
                {"Instagram", "10000", "Come and play", null},
                {"SMS", "10000", "Come and play", null},
                {"System", "10000", "", null}}; // the mistake: a text share with no text
        for (int i = 0; i < jobs.length; i++) {
            // loaded as the framework loads a friend channel: by class name with (String seqID)
            com.syrotro.gcloud.msdk.core.friend.IFriend friend = (com.syrotro.gcloud.msdk.core.friend.IFriend)
                    Class.forName("com.syrotro.gcloud.msdk.friend." + jobs[i][0] + "Friend").getConstructor(String.class).newInstance("msdk-" + i);
            com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo reqInfo = new com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo();
            reqInfo.type = Integer.parseInt(jobs[i][1]);
            reqInfo.desc = jobs[i][2];
            reqInfo.imagePath = jobs[i][3];
            print("msdk " + jobs[i][0] + (jobs[i][0].equals("SMS") ? " sendMessage " : " share ") + reqInfo);
            if (jobs[i][0].equals("SMS")) {
                friend.sendMessage(reqInfo, "msdk-" + i, 9);
            } else {
                friend.share(reqInfo, "msdk-" + i, 9);
            }
            for (long end = System.currentTimeMillis() + 10000; results.get() <= i && System.currentTimeMillis() < end; ) {
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        }
    }
}
