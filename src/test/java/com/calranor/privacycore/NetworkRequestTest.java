package com.calranor.privacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PrivacyRoutes;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /**
     * Matches the callback's parameters; only the code, the number of header entries and the
     * payload are recorded.
     */
    private void answer(long requestId, long memoryAddress, int responseCode, String responsePayload, String[] responseHeaders) {
        answers.add(responseCode + " " + responseHeaders.length + " " + responsePayload);
    }

    @Test
    public void anEngineRequestIsAnsweredToTheNativeLibrary() throws Exception {
        StandInServer server = new StandInServer();
        PrivacyRoutes.install(server);
        // Seconds, used both inside the signed payload and in the date header.
        long timestamp = System.currentTimeMillis() / 1000;
        String payload = EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(1001, PrivacyRoutes.HOUSTON_KEYS.get(1001),
                timestamp, "orion-app", "profileId", "player-1", false, "game-1", new String[] {"newsletter", "true", "odd"});
        // The native answer is only printed, so stdout is captured and restored in finally even if
        // an assert fails.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            NetworkRequest request = new NetworkRequest();
            // Request id 3 and address 0 reappear as "request 3" in the printed answer; the date
            // header is the same timestamp in RFC 7231 form.
            request.ExecuteRequest(3, 0, server.url() + "/user-privacy/accounts/delete", "POST",
                    new String[] {"date", EncryptionHelper.ConvertToRfc7231(timestamp)}, 5000, payload);
            // Requests run in order, so this answer comes after the native one.
            request.ExecuteRequest(server.url() + "/privacy-rules/", "GET", this::answer, new String[0], 5000, null);
            // Waiting for the callback answer means the earlier native request has finished and
            // printed.
            assertTrue(answers.poll(10, TimeUnit.SECONDS).startsWith("200 "));
        } finally {
            System.setOut(out);
            server.stop();
        }
        // The message shows all captured output if the check fails.
        assertTrue(captured.toString(), captured.toString().contains("MxPrivacyCore: request 3 answered 200")
                && captured.toString().contains("\"services\":[\"bi\",\"game\"]}"));
    }

    @Test
    public void anUnreachableServerIsAnsweredWithStatusZero() throws Exception {
        // Nothing listens on port 1, so the connection is refused. Null headers are reported as
        // zero entries, and the body carries the exception.
        new NetworkRequest().ExecuteRequest("http://127.0.0.1:1/", "GET", this::answer, null, 5000, null);
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer, answer.startsWith("0 0 java.net.ConnectException"));
    }
}
