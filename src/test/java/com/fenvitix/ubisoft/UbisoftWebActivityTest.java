/*
 * Drives UbisoftWebActivity under Robolectric, where the WebView loads no page and runs no
 * JavaScript. setUp configures the login URL settings and registers a receiver for the
 * "com.fenvitix.auth.UbisoftAuth" broadcast that the screen answers with. It then opens the screen
 * on the URL built by UbisoftConstants.getUbiWebAuthUrl. The tests play the WebView's part by
 * calling onPageFinished and the JavaScript callback by hand. They check the ticket, cancel and
 * polling behaviour through the broadcasts and the activity's handler.
 */
package com.fenvitix.ubisoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.calranor.orion.R;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.config.INTLConfigException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UbisoftWebActivityTest {

    /**
     * The login data a page would return. This exact JSON must come out as the broadcast's
     * ubiTicket extra.
     */
    private static final String TICKET = "{\"userId\":\"u1\",\"uplayUsername\":\"player\",\"ticket\":\"t\",\"sessionId\":\"s\",\"rmTicket\":\"r\"}";

    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private ActivityController<UbisoftWebActivity> screen;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void setUp() {
        INTLConfig.setConfig(UbisoftConstants.LABEL_WEB_AUTH_URL, "http://127.0.0.1:8080/ubisoft/login");
        INTLConfig.setConfig(UbisoftConstants.LABEL_APP_ID, "app");
        INTLConfig.setConfig(UbisoftConstants.LABEL_GENOME_ID, "genome");
        // Matches the login URL's host and port, so the pages loaded there count as the connect
        // page.
        INTLConfig.setConfig(UbisoftConstants.LABEL_CONNECT_HOST, "127.0.0.1:8080");
        Context context = RuntimeEnvironment.getApplication();
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.fenvitix.auth.UbisoftAuth"), ContextCompat.RECEIVER_NOT_EXPORTED);
        screen = Robolectric.buildActivity(UbisoftWebActivity.class, new Intent(context, UbisoftWebActivity.class)
                .putExtra(UbisoftConstants.UBISOFT_INTENT_URL, UbisoftConstants.getUbiWebAuthUrl())).setup();
        // The WebView is the first child of the layout container that the activity fills.
        webView = (WebView) screen.get().<ViewGroup>findViewById(R.id.intl_ubisoft_web_view_layout).getChildAt(0);
        web = shadowOf(webView);
    }

    /** What the WebView does when a page has loaded: under Robolectric it runs no page and no JS. */
    private void pageFinished(String url) {
        // Calls the client the activity installed, then runs whatever it posted to the main
        // looper.
        web.getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void loginOnTheConnectPageSendsTheTicket() {
        // The loaded URL takes its path from the web auth setting, with the app id and genome id
        // added as query parameters.
        Uri url = Uri.parse(web.getLastLoadedUrl());
        assertEquals("/ubisoft/login", url.getPath());
        assertEquals("app", url.getQueryParameter("appid"));
        assertEquals("genome", url.getQueryParameter("genomeId"));

        pageFinished(web.getLastLoadedUrl());
        // On a connect-host page, the screen evaluates window.ubisoftConnectLoginDataForUnity to
        // read the login data.
        assertEquals("window.ubisoftConnectLoginDataForUnity", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(TICKET);
        // The ticket broadcast is checked only after the screen has been destroyed and the looper
        // idled.
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        assertEquals(1, broadcasts.size());
        assertEquals(TICKET, broadcasts.get(0).getStringExtra("ubiTicket"));
    }

    @Test
    public void closingSendsOneCancel() {
        // The close button finishes the activity.
        screen.get().findViewById(R.id.intl_ubisoft_btn_close).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();

        // Closing sends exactly one broadcast, marked with onBackPressed.
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getBooleanExtra("onBackPressed", false));
    }

    @Test
    public void noLoginDataYetPollsAgain() {
        UbisoftWebActivity activity = screen.get();
        pageFinished(web.getLastLoadedUrl());
        // A JavaScript result of "null" means no login data yet, so the evaluation runner is
        // posted again and nothing is broadcast.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.ubisoftJsHandler.hasCallbacks(activity.ubisoftJsEvalRunner));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void pagesOffTheConnectHostAreNotPolledAndTheClosePageEndsTheScreen() {
        // A page on another host gets no JavaScript evaluated, and the screen stays open.
        pageFinished("https://elsewhere.example/help");
        assertNull(web.getLastEvaluatedJavascript());
        assertFalse(screen.get().isFinishing());

        // The close page on the connect host finishes the screen and reports it as a cancel.
        pageFinished("http://127.0.0.1:8080/mobile-close-page");
        assertTrue(screen.get().isFinishing());
        assertTrue(broadcasts.get(0).getBooleanExtra("onBackPressed", false));
    }

    @Test
    public void loginUrlNeedsEachSetting() {
        // An empty genome id makes URL building throw, with the setting's label in the message.
        INTLConfig.setConfig(UbisoftConstants.LABEL_GENOME_ID, "");
        INTLConfigException e = assertThrows(INTLConfigException.class, UbisoftConstants::getUbiWebAuthUrl);
        assertTrue(e.getMessage().contains(UbisoftConstants.LABEL_GENOME_ID));
    }
}
