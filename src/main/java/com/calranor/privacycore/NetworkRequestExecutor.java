/*
 * Runs one HTTP exchange with HttpURLConnection as a Runnable, so the thread that calls run does
 * the blocking work. The constructor only stores its arguments. run opens the connection and
 * applies the method, the timeouts and the header pairs. It then writes the body when one is given
 * and reads the status, body and headers. All of these go, with the caller's requestId and
 * memoryAddress, to the single OnResponseReceived callback.
 */
package com.calranor.privacycore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends one HTTP request and always reports back through events, with status 0 and the error as
 * body when no response arrives.
 */
public class NetworkRequestExecutor implements Runnable {
    private final boolean debugLog;
    private final NetworkRequestEvents events;
    private final long requestId;
    private final long memoryAddress;
    private final String urlString;
    private final String method;
    private final String[] headers;
    private final int timeoutMs;
    private final String content;

    public NetworkRequestExecutor(
            boolean debugLog,
            NetworkRequestEvents events,
            long requestId,
            long memoryAddress,
            String urlString,
            String method,
            String[] headers,
            int timeoutMs,
            String content) {
        this.debugLog = debugLog;
        this.events = events;
        this.requestId = requestId;
        this.memoryAddress = memoryAddress;
        this.urlString = urlString;
        this.method = method;
        this.headers = headers;
        this.timeoutMs = timeoutMs;
        this.content = content;
    }

    @Override
    public void run() {
        Logger.logVerbose(debugLog, "NetworkRequestExecutor: " + method + " " + urlString);
        // Stays 0 when the request fails before a status arrives; a failure after getResponseCode
        // keeps the real status but puts the exception text in the payload.
        int responseCode = 0;
        String responsePayload;
        List<String> responseHeaders = new ArrayList<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // headers come as name/value pairs
            for (int i = 0; headers != null && i + 1 < headers.length; i += 2) {
                // Pairs are read two at a time, and an odd trailing name is skipped, e.g.
                // {"A","1","B"} sets only A.
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            // A null content sends no body; an empty string still opens the output and writes zero
            // bytes.
            if (content != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, which can be null and then gives an
            // empty payload.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            responsePayload = in == null ? "" : read(in);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection returns the status line under a null key, so it is left out;
                // repeated values are joined with commas, e.g. values a and b become "a,b".
                if (header.getKey() != null) {
                    responseHeaders.add(header.getKey());
                    responseHeaders.add(String.join(",", header.getValue()));
                }
            }
            connection.disconnect();
        } catch (IOException | RuntimeException e) {
            Logger.logError(debugLog, "NetworkRequestExecutor: " + e);
            responsePayload = e.toString();
        }
        // Reached both on success and after a caught failure, so each such run ends in exactly one
        // callback.
        events.OnResponseReceived(requestId, memoryAddress, responseCode, responsePayload, responseHeaders.toArray(new String[0]));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; the
            // try-with-resources closes the stream either way.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
