/*
 * Queues HTTP requests on one background thread, so they run one at a time in the order they were
 * submitted. One overload passes a request id and memory address through to NetworkRequestExecutor
 * and routes the result to the native OnResponseReceived. The other overload reports to a
 * NetworkRequestEvents object and passes zeros for the id and address. debugLog is copied into
 * each executor when it is queued, so a later SetDebugLog call does not change requests already
 * waiting.
 */
package com.calranor.privacycore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkRequest {
    private final ExecutorService executor;

    private boolean debugLog = true;

    // CTOR

    public NetworkRequest() {
        Logger.logVerbose(debugLog, "NetworkRequest()");
        executor = Executors.newSingleThreadExecutor();
        // The native library must be loaded before OnResponseReceived can be called back.
        System.loadLibrary("MxPrivacyCore");
    }

    // PUBLIC

    public void ExecuteRequest(
            long requestId,
            long memoryAddress,
            String urlString,
            String method,
            String[] headers,
            int timeoutMs,
            String content) {
        Logger.logVerbose(debugLog, "ExecuteRequest");
        executor.execute(new NetworkRequestExecutor(
                debugLog, this::OnResponseReceived, requestId, memoryAddress, urlString, method, headers, timeoutMs, content));
    }

    public void SetDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void ExecuteRequest(
            String urlString,
            String method,
            NetworkRequestEvents events,
            String[] headers,
            int timeoutMs,
            String content) {
        Logger.logVerbose(debugLog, "ExecuteRequest (Java)");
        executor.execute(new NetworkRequestExecutor(
                debugLog, events, 0, 0, urlString, method, headers, timeoutMs, content));
    }

    // NATIVE (C++)

    public native void OnResponseReceived(long requestId, long memoryAddress, int responseCode, String responsePayload, String[] responseHeaders);
}
