/*
 * Tests the System, Instagram and SMS friend channels for the intents they start and the answers
 * they report. Each channel is loaded by class name as an IFriend. setUp initializes MSDKPlatform
 * with an observer that records each answer as "observerId methodNameID retCode thirdCode". It
 * also starts a local HTTP server with the MsdkRoutes handlers and clears FileProvider's root
 * cache; tearDown stops the server. Downloads finish on another thread, so awaitRets idles the
 * main looper until enough answers arrive or ten seconds pass.
 */
package com.syrotro.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.syrotro.gcloud.msdk.core.friend.IFriend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.MsdkRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MSDKFriendTest {

    /**
     * Each answer becomes one string, for example "5 211 0 -1", so a test can compare every answer
     * with a single list equality.
     */
    private final List<String> rets = new ArrayList<>();
    private final MSDKPlatform.Observer observer =
            (observerId, ret, seqID) -> rets.add(observerId + " " + ret.methodNameID + " " + ret.retCode + " " + ret.thirdCode);
    private Activity activity;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(activity, observer);
        server = new StandInServer();
        MsdkRoutes.install(server);
        forgetFileProviderRoots();
    }

    // FileProvider caches each authority's roots for the process; Robolectric gives every test a
    // new data folder, so the roots cached by an earlier test would be stale.
    public static void forgetFileProviderRoots() throws Exception {
        // Reads the private static field by reflection. Clearing the map makes the next
        // FileProvider lookup build its roots from this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // As the framework does: com.syrotro.gcloud.msdk.friend.<Channel>Friend(String seqID), cast to IFriend.
    private static IFriend load(String channel) throws Exception {
        // For example, "System" loads SystemFriend with seq id "seq-System".
        return (IFriend) Class.forName("com.syrotro.gcloud.msdk.friend." + channel + "Friend")
                .getConstructor(String.class).newInstance("seq-" + channel);
    }

    private static MSDKFriendReqInfo req(int type, String desc, String imagePath) {
        MSDKFriendReqInfo reqInfo = new MSDKFriendReqInfo();
        reqInfo.type = type;
        reqInfo.desc = desc;
        reqInfo.imagePath = imagePath;
        return reqInfo;
    }

    private void awaitRets(int count) throws InterruptedException {
        // Waits up to ten seconds without asserting anything; callers check rets themselves.
        for (long end = System.currentTimeMillis() + 10000; rets.size() < count && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    // The intent handed to the chooser the share started.
    private Intent sharedIntent() {
        // getNextStartedActivity consumes the intent it returns, so a second call would return the
        // next started activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void systemSharesText() throws Exception {
        load("System").share(req(10000, "hello", null), "s1", 5);

        Intent intent = sharedIntent();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT));
        // A text share answers at once on observer 5 with method 211, ret 0 and third code -1.
        assertEquals(List.of("5 211 0 -1"), rets);
    }

    @Test
    public void systemSharesAnImageDownloadedFromAUrl() throws Exception {
        // The image path is a URL on the local server, so the share waits for the download before
        // answering.
        load("System").share(req(10002, null, server.url() + MsdkRoutes.IMAGE_PATH), "s2", 5);
        awaitRets(1);

        assertEquals(List.of("5 211 0 -1"), rets);
        Intent intent = sharedIntent();
        assertEquals("image/*", intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The downloaded image is saved under a fixed name in files/system-share and shared
        // through that root of the provider authority.
        assertEquals("content://com.calranor.orion.system.provider/system-share/MSDKSystmShareTemp.png", uri.toString());
        File saved = new File(activity.getFilesDir(), "system-share/MSDKSystmShareTemp.png");
        // The saved file must start with the PNG signature byte that the route serves.
        assertEquals((byte) 0x89, Files.readAllBytes(saved.toPath())[0]);
    }

    @Test
    public void systemSharesALocalImageFromTheCacheFolder() throws Exception {
        File image = new File(activity.getCacheDir(), "shot.png");
        // A small file that begins with the PNG signature bytes.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});

        load("System").share(req(10002, null, image.getPath()), "s5", 5);

        assertEquals(List.of("5 211 0 -1"), rets);
        Uri uri = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // A file in the cache folder is shared through the provider's cache root, at its own name.
        assertEquals("content://com.calranor.orion.system.provider/cache/shot.png", uri.toString());
    }

    @Test
    public void instagramShareGoesToInstagramOnly() throws Exception {
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // Registers Instagram as installed. Without this, the later bad-request test gets ret 15.
        shadowOf(activity.getPackageManager()).installPackage(instagram);

        load("Instagram").share(req(10000, "hello", null), "s3", 6);

        // The chooser's intent is limited to the Instagram package.
        assertEquals("com.instagram.android", sharedIntent().getPackage());
        assertEquals(List.of("6 211 0 -1"), rets);
    }

    @Test
    public void smsSendsText() throws Exception {
        load("SMS").sendMessage(req(10000, "hi", null), "s4", 7);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // smsto: with no number, so the user chooses the recipient.
        assertEquals("smsto:", intent.getDataString());
        assertEquals("hi", intent.getStringExtra("sms_body"));
        // SMS answers on method 212 with ret 0 and third code 1.
        assertEquals(List.of("7 212 0 1"), rets);
    }

    @Test
    public void badRequestsAreRefusedWithoutStartingAnything() throws Exception {
        IFriend system = load("System");
        system.share(null, "s", 1);
        system.share(req(10000, "", null), "s", 1);
        system.share(req(10002, null, ""), "s", 1);
        system.share(req(10002, null, new File(activity.getFilesDir(), "none.png").getPath()), "s", 1);
        system.share(req(10001, "x", null), "s", 1);
        load("SMS").sendMessage(req(10002, null, "x.png"), "s", 1);
        load("Instagram").share(req(10000, "hello", null), "s", 1);

        // The answers, in order: a null request, empty text, an empty path and a missing file each
        // give 11. Type 10001 gives 7, an SMS with an image gives 7 on 212, and Instagram with the
        // app not installed gives 15.
        assertEquals(List.of("1 211 11 -1", "1 211 11 -1", "1 211 11 -1", "1 211 11 -1", "1 211 7 -1",
                "1 212 7 -1", "1 211 15 -1"), rets);
        // None of the refused calls started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void callsBeforeInitializeAnswer17() throws Exception {
        // Re-initializing with a null activity makes both channels answer 17.
        MSDKPlatform.initialize(null, observer);
        load("System").share(req(10000, "hello", null), "s", 1);
        load("SMS").sendMessage(req(10000, "hi", null), "s", 1);

        assertEquals(List.of("1 211 17 -1", "1 212 17 1"), rets);
    }

    @Test
    public void aFailedDownloadIsReportedAsTheShareResult() throws Exception {
        load("System").share(req(10002, null, server.url() + "/msdk/missing.png"), "s", 1);
        awaitRets(1);

        // A 404 from the server is reported as ret 4, with the HTTP status as the third code, and
        // no chooser is started.
        assertEquals(List.of("1 211 4 404"), rets);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unsupportedCallsAnswer7() throws Exception {
        IFriend sms = load("SMS");
        sms.share(req(10000, "hi", null), "s", 1);
        sms.queryFriends("openid", 0, 0, false, "s", "token");
        load("System").sendMessage(req(10000, "hi", null), "s", 1);

        // queryFriends answers on observer 202 with method 213. Each unsupported call answers 7.
        assertEquals(List.of("1 211 7 -1", "202 213 7 -1", "1 212 7 -1"), rets);
    }
}
