package com.calranor.orion;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.eos.EOSBillingService;
import com.calranor.orion.monetisationcore.eos.EOSMonetisation;
import com.calranor.orion.monetisationcore.eos.EOSMonetisationEvents;
import com.evrivel.mobile.eossdk.EOSAuthHandlerActivity;
import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayId;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AndroidKeyStoreStandIn;
import standin.EosRoutes;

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
        EosRoutes.install(server);
        AndroidKeyStoreStandIn.install();
        Utils.setHoustonUrl(server.url());
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        EOSMonetisationEvents events = new EOSMonetisationEvents() {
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
        EOSMonetisation eos = new EOSMonetisation(events);

        // The mistake: a product id that is not the one of the login scheme resource
        eos.NativeEOSInitialise(activity, "offline-jwt", "game", "deployment", "otherid", "sandbox");
        received.poll(5, TimeUnit.SECONDS);
        eos.NativeEOSInitialise(activity, "offline-jwt", "game", "deployment", "orionexample", "sandbox");
        received.poll(5, TimeUnit.SECONDS);
        print("eos is initialised: " + eos.NativeEOSIsInitialised());

        // The login page opens in a browser, which redirects to the login scheme; then the game resumes
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("https");
        Shadows.shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, pages);
        eos.NativeEOSLogin();
        Intent opened = null;
        for (int i = 0; i < 50 && (opened == null || !"https".equals(opened.getScheme())); i++, Thread.sleep(100)) {
            opened = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        print("eos login page opened: " + opened.getData());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("eos.orionexample://auth?code=example-code"));
        print("eos redirect handled by: " + activity.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        Activity handler = Robolectric.buildActivity(EOSAuthHandlerActivity.class, redirect).create().get();
        print("eos redirect screen finishing: " + handler.isFinishing() + ", back to " + Shadows.shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        received.poll(5, TimeUnit.SECONDS);
        print("eos is logged in: " + eos.NativeEOSIsLoggedIn());
        eos.NativeEOSLogout();
        received.poll(5, TimeUnit.SECONDS);

        eos.NativeEOSQueryInventory(true);
        received.poll(5, TimeUnit.SECONDS);
        eos.NativeEOSCheckProductOwnership("item_gems_100");
        received.poll(5, TimeUnit.SECONDS);
        eos.NativeEOSPurchaseProduct("offer_gems_100", "offer_gems_100", "namespace", 0.99, "USD");
        received.poll(5, TimeUnit.SECONDS);

        // Playing the native side after a paid checkout: the entitlement token goes to Houston
        JSONObject token = new JSONObject().put("entitlementId", "entitlement-1").put("audienceItemId", "item_gems_100")
                .put("price", "$0.99").put("priceDecimal", 0.99).put("priceCurrency", "USD");
        new EOSBillingService(events).OnValidateEntitlementForPurchase(token.toString());
        received.poll(5, TimeUnit.SECONDS);

        // Playing the native side of the overlay: open a local page, then close it
        File store = new File(activity.getCacheDir(), "store.html");
        Files.writeString(store.toPath(), "<html><body>Store</body></html>");
        EOSOverlayId overlay = new EOSOverlayId(1, 1);
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
        int views = root.getChildCount();
        EOSOverlay.WidgetManager.LoadURL(overlay, "file://" + store, new String[0], "", null);
        ShadowLooper.idleMainLooper();
        WebView web = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            web = root.getChildAt(i) instanceof WebView ? (WebView) root.getChildAt(i) : web;
        }
        print("eos overlay opened: " + Shadows.shadowOf(web).getLastLoadedUrl() + ", views " + views + " -> " + root.getChildCount());
        EOSOverlay.WidgetManager.EndWebview(overlay, 1);
        ShadowLooper.idleMainLooper();
        print("eos overlay closed: views " + root.getChildCount());

        eos.NativeEOSShutdown();
        for (int i = 0; i < 50 && eos.NativeEOSIsInitialised(); i++) {
            Thread.sleep(100);
        }
        print("eos is initialised after shutdown: " + eos.NativeEOSIsInitialised());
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
    }
}
