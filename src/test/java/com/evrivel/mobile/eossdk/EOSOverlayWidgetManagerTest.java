/*
 * Checks the EOS overlay browser. EOSOverlay's shared WidgetManager adds its views to the
 * activity's root view and removes them again. open() loads a local page and pumps the main looper
 * so the views get attached. find() picks them out among the root's direct children. Tests compare
 * the root's child count with the baseline taken in setUp. They close the browser through
 * EndWebview, the close button and a renderer crash, and they check that a page bridge call is
 * answered only once the page has started.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import standin.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class EOSOverlayWidgetManagerTest {

    /**
     * One static manager is shared by all tests, so each test uses overlay ids of its own.
     */
    private final EOSOverlayWidgetManager overlays = EOSOverlay.WidgetManager;
    private ViewGroup root;
    private int views;

    @Before
    public void setUp() {
        // The overlay is driven by the EOS SDK, which receives its results
        System.loadLibrary("EOSSDK");
        // Installed before EOSSDK.init.
        AndroidKeyStoreStandIn.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EOSSDK.init(activity);
        // The window's root view, where the overlay views are added.
        root = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
        // Baseline child count; a closed browser must bring the root back to it.
        views = root.getChildCount();
    }

    private EOSOverlayWebView open(EOSOverlayId id) {
        // View changes are posted to the main looper, so it is idled before searching.
        overlays.LoadURL(id, "file:///android_asset/store.html", new String[0], "", null);
        ShadowLooper.idleMainLooper();
        return find(EOSOverlayWebView.class);
    }

    /**
     * Returns the first direct child of the root of the given type, or null; nested views are not
     * searched.
     */
    private <T extends View> T find(Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void loadUrlOpensABrowserThatEndWebviewCloses() {
        EOSOverlayId id = new EOSOverlayId(1, 1);
        EOSOverlayWebView web = open(id);
        assertEquals("file:///android_asset/store.html", Shadows.shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        // One browser adds four views to the root.
        assertEquals(views + 4, root.getChildCount());

        overlays.EndWebview(id, 1);
        ShadowLooper.idleMainLooper();
        assertNull(overlays.FindBrowser(id));
        assertEquals(views, root.getChildCount());
    }

    @Test
    public void pageBridgeCallIsAnsweredOnceThePageHasStarted() {
        EOSOverlayWebView web = open(new EOSOverlayId(2, 1));
        ShadowWebView page = Shadows.shadowOf(web);
        EOSOverlayJavascriptInterface bridge = (EOSOverlayJavascriptInterface) page.getJavascriptInterface("eosBridgeJs");
        // The call is made before the page has started, so no JavaScript runs yet.
        long callbackId = bridge.GetNextJavascriptCallbackId();
        bridge.ExecuteJavascriptFunction(callbackId, "{\"callbackId\":" + callbackId + ",\"function\":\"getUser\"}");
        ShadowLooper.idleMainLooper();
        assertNull(page.getLastEvaluatedJavascript());

        // Starting and finishing the page delivers the queued answer and hides the loading bar.
        page.getWebViewClient().onPageStarted(web, page.getLastLoadedUrl(), null);
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":" + callbackId
                + ",\"isSuccess\":false,\"arguments\":[{\"error\":\"not signed in\"}]})", page.getLastEvaluatedJavascript());
        assertEquals(View.GONE, find(EOSOverlayLoadingBar.class).getVisibility());
    }

    @Test
    public void closeButtonAndRenderCrashEndTheBrowser() {
        SensorManager sensors = root.getContext().getSystemService(SensorManager.class);
        // An accelerometer is added so the close button can register its orientation listener.
        Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        open(new EOSOverlayId(3, 1));
        assertEquals(1, Shadows.shadowOf(sensors).getListeners().size()); // the close button follows the orientation
        // Clicking close removes every overlay view and unregisters the listener.
        find(EOSOverlayClosedButton.class).performClick();
        assertEquals(views, root.getChildCount());
        assertTrue(Shadows.shadowOf(sensors).getListeners().isEmpty());

        // A fresh id after the first browser was closed.
        EOSOverlayWebView web = open(new EOSOverlayId(3, 2));
        assertNotNull(find(EOSOverlayBackground.class));
        // Returning true reports the crash as handled, and the browser's views are removed.
        assertTrue(Shadows.shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals(views, root.getChildCount());
    }
}
