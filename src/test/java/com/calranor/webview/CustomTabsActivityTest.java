/*
 * Checks CustomTabsActivity's lifecycle. It opens the given URL with a VIEW intent, turns its
 * redirect intent filter on while a tab is open, and finishes on a matching redirect, a close
 * action, a return to the activity, or being recreated. Only redirects with the orion-custom-tabs
 * scheme are stored in CWebViewPlugin's static completion URL. That field is shared between tests,
 * so the rejection test resets it first.
 */
package com.calranor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsActivityTest {

    /**
     * setup() runs the activity through resume, so the launch of the tab has already happened.
     */
    private static ActivityController<CustomTabsActivity> open(String url) {
        return Robolectric.buildActivity(CustomTabsActivity.class,
                new Intent(CustomTabsActivity.OPEN_ACTION).putExtra(CustomTabsActivity.URL_EXTRA, url)).setup();
    }

    /**
     * The filter is a separate component named in the manifest; its enabled state shows whether
     * redirects are being accepted.
     */
    private static int redirectFilterState(CustomTabsActivity activity) {
        return activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(activity, "com.calranor.orion.CustomTabsIntentFilter"));
    }

    @Test
    public void aCustomTabOpensAndItsRedirectBackCloses() {
        ActivityController<CustomTabsActivity> tab = open("https://account.services.example/login");
        Intent launched = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("https://account.services.example/login", launched.getDataString());
        // Enabled while the tab is open so the redirect can come back to this activity.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, redirectFilterState(tab.get()));

        // The redirect arrives as a new intent on the running activity.
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("orion-custom-tabs://completed?code=42")));
        assertEquals("orion-custom-tabs://completed?code=42", CWebViewPlugin.mCustomTabsCompletionUrl);
        assertTrue(tab.get().isFinishing());
        tab.pause().stop().destroy();
        // Disabled again only once the activity is destroyed.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, redirectFilterState(tab.get()));
    }

    @Test
    public void theTabClosesOnCloseOnReturnAndWhenRecreated() {
        ActivityController<CustomTabsActivity> closed = open("https://account.services.example/");
        closed.newIntent(new Intent(CustomTabsActivity.CLOSE_ACTION));
        assertTrue(closed.get().isFinishing());

        ActivityController<CustomTabsActivity> left = open("https://account.services.example/");
        // Coming back to the activity after it stopped means the tab was left, so it finishes.
        left.pause().stop().restart();
        assertTrue(left.get().isFinishing());

        ActivityController<CustomTabsActivity> recreated = open("https://account.services.example/");
        // Drains the activities started by open, so the check after recreate only sees new
        // launches.
        while (shadowOf(recreated.get()).getNextStartedActivity() != null) {
        }
        recreated.recreate();
        assertTrue(recreated.get().isFinishing());
        // A recreated activity finishes without opening the URL again.
        assertNull(shadowOf(recreated.get()).getNextStartedActivity());
    }

    @Test
    public void aMissingUrlOrAForeignRedirectIsRejected() {
        // Cleared because the first test leaves a completion URL in this static field.
        CWebViewPlugin.mCustomTabsCompletionUrl = null;
        ActivityController<CustomTabsActivity> tab = open(null);
        assertNull(shadowOf(tab.get()).getNextStartedActivity());
        // With no URL, nothing is launched and the activity stays open.
        assertFalse(tab.get().isFinishing());

        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://completed.example/")));
        // An https redirect is not stored, though the activity still finishes.
        assertNull(CWebViewPlugin.mCustomTabsCompletionUrl);
        assertTrue(tab.get().isFinishing());
    }
}
