package com.calranor.orion;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
