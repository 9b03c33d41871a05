package com.calranor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CWebViewPluginInterfaceNativeTest {

    private final CWebViewPluginInterfaceNative bridge =
            new CWebViewPluginInterfaceNative(Robolectric.buildActivity(Activity.class).get());

    @Test
    public void pageScriptCallsAndUnsetCallbacksOnlyLog() {
        bridge.call("{\"event\":\"ready\"}");
        bridge.call("CallOnHooked", "{}");
        bridge.call("CallOnStarted", "{}");

        assertEquals("Callback ignored for [CallFromJS] {\"event\":\"ready\"}", ShadowLog.getLogsForTag("UbiWebview").get(0).msg);
        assertEquals("[WARNING] Web View callback is not set!", ShadowLog.getLogsForTag("UbiWebview").get(1).msg);
        assertEquals(2, ShadowLog.getLogsForTag("UbiWebview").size());
    }

    @Test
    public void aSetCallbackGoesToTheEnginesNativeSide() {
        bridge.setNativeOnBackButtonPressedCallback(42);
        assertTrue(bridge.isGoBackCallbackSet());
        // The engine's library, which implements callNativeCallback, is not loaded here.
        assertThrows(UnsatisfiedLinkError.class, () -> bridge.call("CallOnBackButtonPressed", "{}"));

        bridge.removeNativeOnBackButtonPressedCallback();
        assertFalse(bridge.isGoBackCallbackSet());
        bridge.call("CallOnBackButtonPressed", "{}");
    }
}
