/*
 * Queues privacy core HTTP requests onto one shared background thread, each run by the shared
 * NetworkRequestExecutor.
 */
package com.calranor.orion.privacycore.network;

import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.privacycore.NetworkRequestExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkRequest {
    // One worker thread, so requests run one at a time in submission order.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void ExecuteRequest(
            String urlString,
            String method,
            NetworkRequestEvents events,
            String[] headers,
            int timeoutInSeconds,
            String content) {
        Logger.logVerbose("ExecuteRequest " + method + " " + urlString);
        // The timeout goes from seconds to milliseconds, e.g. 10 becomes 10000. The debug flag is
        // read when the request is queued, not when it runs.
        executor.execute(new NetworkRequestExecutor(
                Logger.EnableDebug, events, 0, 0, urlString, method, headers, timeoutInSeconds * 1000, content));
    }
}
