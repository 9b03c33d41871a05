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
        server.stop();
        print("done");
    }
}
