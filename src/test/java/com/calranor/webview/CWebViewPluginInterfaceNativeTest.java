package com.calranor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class CWebViewPluginInterfaceNativeTest {

    /**
     * Built on an activity that is created but not set up, which is enough for routing calls.
     */
    private final CWebViewPluginInterfaceNative bridge =
            new CWebViewPluginInterfaceNative(Robolectric.buildActivity(Activity.class).get());

    @Test
    public void pageScriptCallsAndUnsetCallbacksOnlyLog() {
        // The one-argument form is the generic page call and is only logged as ignored.
        bridge.call("{\"event\":\"ready\"}");
        bridge.call("CallOnHooked", "{}");
        bridge.call("CallOnStarted", "{}");

        assertEquals("Callback ignored for [CallFromJS] {\"event\":\"ready\"}", ShadowLog.getLogsForTag("UbiWebview").get(0).msg);
        assertEquals("[WARNING] Web View callback is not set!", ShadowLog.getLogsForTag("UbiWebview").get(1).msg);
        // The two named calls with no callback leave one warning between them, so the tag holds
        // two entries in all.
        assertEquals(2, ShadowLog.getLogsForTag("UbiWebview").size());
    }

    @Test
    public void aSetCallbackGoesToTheEnginesNativeSide() {
        bridge.setNativeOnBackButtonPressedCallback(Engine.webViewCallback());
        assertTrue(bridge.isGoBackCallbackSet());
        bridge.call("CallOnBackButtonPressed", "{\"back\":1}");
        assertEquals("{\"back\":1}", Engine.webViewReceived());

        bridge.removeNativeOnBackButtonPressedCallback();
        assertFalse(bridge.isGoBackCallbackSet());
        // After removal this call must not reach the engine or throw; nothing else is asserted.
        bridge.call("CallOnBackButtonPressed", "{}");
    }
}
