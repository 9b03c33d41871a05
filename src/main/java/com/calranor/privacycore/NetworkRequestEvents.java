package com.calranor.privacycore;

/**
 * Receives the result of one request. Response headers come as name/value pairs.
 */
public interface NetworkRequestEvents {
    void OnResponseReceived(long requestId, long memoryAddress, int responseCode, String responsePayload, String[] responseHeaders);
}
