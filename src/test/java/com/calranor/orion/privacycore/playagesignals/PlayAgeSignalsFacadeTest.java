/*
 * Checks that PlayAgeSignalsFacade reports results from the PlayAgeSignalsTestData it is given,
 * through the two listener interfaces. Each listener turns a callback into one text line on a
 * shared queue. next() pumps the Robolectric main looper until a line arrives. Each test then
 * compares lines in call order: the access request first, then the signals request.
 */
package com.calranor.orion.privacycore.playagesignals;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.agesignals.model.AgeSignalsErrorCode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayAgeSignalsFacadeTest {

    /**
     * Shared by both listeners, so a test sees access and signals results in the order they were
     * delivered.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private final PlayAgeAccessEvents accessEvents = new PlayAgeAccessEvents() {
        // Gives lines such as "access 1"; failures are kept apart by the "failed" word and carry
        // the error code instead.
        public void OnPlayAgeAccessReceived(int accessStatus) {
            events.add("access " + accessStatus);
        }

        public void OnPlayAgeAccessFailed(int errorCode) {
            events.add("access failed " + errorCode);
        }
    };

    private final PlayAgeSignalsEvents signalsEvents = new PlayAgeSignalsEvents() {
        // rangeSource is written before installId, so the install id ends the line and tests can
        // cut it off or rebuild it.
        public void OnPlayAgeSignalsReceived(int lowerBoundAge, int upperBoundAge, String installId, int rangeSource) {
            events.add("signals " + lowerBoundAge + " " + upperBoundAge + " " + rangeSource + " " + installId);
        }

        public void OnPlayAgeSignalsFailed(int errorCode) {
            events.add("signals failed " + errorCode);
        }
    };

    /**
     * Waits at most 500 polls of 20 ms, about 10 s. It idles the main looper between polls because
     * results posted to the main thread only run when the looper is pumped.
     */
    private String next() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no event");
    }

    @Test
    public void theFakeManagerAnswersWithTheTestData() throws Exception {
        // Test data 13, 15, 2, 1 comes back as lower bound 13, upper bound 15 and range source 2
        // in the signals line, and as access status 1 in the access line.
        PlayAgeSignalsFacade facade = new PlayAgeSignalsFacade(activity, new PlayAgeSignalsTestData(13, 15, 2, 1));
        facade.RequestPlayAgeAccess(accessEvents);
        assertEquals("access 1", next());
        facade.RequestPlayAgeSignals(signalsEvents);
        String signals = next();
        // Read after the signals call, so the facade must have stored the id under this preference
        // name by then; the default "" only matches a signals line that also has an empty id.
        String installId = activity.getSharedPreferences("PrivacyManager", Context.MODE_PRIVATE).getString("GoogleInstallId", "");
        assertEquals("signals 13 15 2 " + installId, signals);
    }

    @Test
    public void unsetTestValuesComeBackAsNoValue() throws Exception {
        PlayAgeSignalsFacade facade = new PlayAgeSignalsFacade(activity, new PlayAgeSignalsTestData(-1, -1, -1, -1));
        facade.RequestPlayAgeAccess(accessEvents);
        // With the fourth value unset at -1, the access status arrives as 0.
        assertEquals("access 0", next());
        facade.RequestPlayAgeSignals(signalsEvents);
        // "signals -1 -1 -1" is 16 characters, so the substring keeps the three numbers and drops
        // the install id, whatever it is.
        assertEquals("signals -1 -1 -1", next().substring(0, 16));
    }

    @Test
    public void withoutThePlayStoreTheRealServiceFails() throws Exception {
        // With -2 in the last two test values the request does not get a faked answer, and
        // Robolectric has no Play Store to answer it.
        PlayAgeSignalsFacade facade = new PlayAgeSignalsFacade(activity, new PlayAgeSignalsTestData(-1, -1, -2, -2));
        facade.RequestPlayAgeAccess(accessEvents);
        assertEquals("access failed " + AgeSignalsErrorCode.PLAY_STORE_NOT_FOUND, next());
    }
}
