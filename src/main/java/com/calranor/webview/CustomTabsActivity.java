/*
 * Short-lived activity that opens a URL in a Custom Tab and receives the redirect that ends the
 * flow. An OPEN_ACTION intent launches the tab with the url extra, and CLOSE_ACTION finishes the
 * activity. Any other intent is checked against the completion scheme. A match stores its full URI
 * in CWebViewPlugin.mCustomTabsCompletionUrl before finishing. While an instance exists, it
 * enables a separate intent-filter component in the same package, and onDestroy disables that
 * component again. A saved launch flag makes a recreated instance, or one that restarts after a
 * launch, finish at once.
 */
package com.calranor.webview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

public class CustomTabsActivity extends Activity {

    private static final String TAG = "UbiOverlay" ;

    // Unique keys for saving instance state
    private static final String CUSTOM_TABS_WAS_LAUNCHED_KEY =
            "com.calranor.webview.CUSTOM_TABS_WAS_LAUNCHED_KEY";

    // Unique keys for starting and handling new activities
    public static final String URL_EXTRA = "url";
    public static final String OPEN_ACTION =
            CustomTabsActivity.class.getSimpleName() + ".action_open";
    public static final String CLOSE_ACTION =
            CustomTabsActivity.class.getSimpleName() + ".action_close";

    /**
     * Set only after launchUrl returns without throwing. It is saved in onSaveInstanceState and
     * checked in onCreate and onRestart.
     */
    private boolean mCustomTabsWasLaunched;

    /**
     * Toggles the component named package name plus .CustomTabsIntentFilter. DONT_KILL_APP keeps
     * the app's process running while the setting changes.
     */
    private void setIntentFilterEnabled(Context context, boolean isEnabled) {
        int enabledState = isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        ComponentName customTabsIntentFilter = new ComponentName(
                this.getPackageName(),
                this.getPackageName() + ".CustomTabsIntentFilter");

        context.getPackageManager().setComponentEnabledSetting(
                customTabsIntentFilter,
                enabledState,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved true flag means the tab was already launched before the activity was recreated,
        // so this instance finishes instead of opening the URL again.
        if (savedInstanceState != null &&
                savedInstanceState.getBoolean(CUSTOM_TABS_WAS_LAUNCHED_KEY)) {
            finish();
        } else {
            setIntentFilterEnabled(this, true /* isEnabled */);

            onIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disabling here means that intent filter exists only while an instance of this activity
        // is alive.
        setIntentFilterEnabled(this, false /* isEnabled */);
    }

    void onIntent(Intent intent) {
        String action = intent.getAction();

        if (OPEN_ACTION.equals(action)) {
            String url = intent.getStringExtra(URL_EXTRA);
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

            // Uri.parse throws NullPointerException when the url extra is missing. The launch flag
            // then stays false, and the activity stays open.
            try {
                customTabsIntent.launchUrl(this, Uri.parse(url));
                mCustomTabsWasLaunched = true;
            } catch ( NullPointerException e )
            {
                Log.e( TAG, "[Error] Null URL string");
            }
        } else if (CLOSE_ACTION.equals(action)) {
            finish();
        } else {
            Uri uri = intent.getData();
            // Only a URI whose scheme equals this resource string counts as completion. Anything
            // else is logged with its component, action and categories.
            String scheme = getString(R.string.custom_tabs_completion_scheme);

            if (uri != null && scheme.equals(uri.getScheme())) {
                CWebViewPlugin.mCustomTabsCompletionUrl = uri.toString();
            } else {
                StringBuilder sb = new StringBuilder(150);
                sb.append("[Error] Invalid intent received.\n");

                ComponentName component = intent.getComponent();
                if (component != null) {
                    sb.append(" Component Class: ");
                    sb.append(component.getClassName());
                    sb.append("\n");
                }

                sb.append(" Action: ");
                sb.append(intent.getAction()).append("\n");

                sb.append(" Categories: ");
                sb.append(String.valueOf(intent.getCategories()));

                Log.e(TAG, sb.toString());
            }

            // Reached for both a completion URI and an invalid intent, so neither keeps the
            // activity open.
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Restarting after a successful launch closes the activity, so it does not remain behind
        // once the tab is left.
        if (mCustomTabsWasLaunched) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CUSTOM_TABS_WAS_LAUNCHED_KEY, mCustomTabsWasLaunched);
    }

}
