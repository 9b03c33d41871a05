package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON POST to the Houston IAP backend, run on the billing services' executor. The result goes to
 * callbackEvent: 0 and the response JSON on success, otherwise the HTTP code with the server's
 * "message", or -998 with the exception message when no answer could be read.
 */
public abstract class HoustonRequest implements Runnable {
    // Constants
    private final int THREAD_ID = 4245; // For measuring app network consumption
    private final int SuccessCode = 0;
    private final int HttpSuccessCode = 200;
    private final int ExceptionCode = -998;
    private final String houstonProdUrl = "https://iap-prod.service.example";
    private final String houstonDevUrl = "https://iap-dev.service.example";

    protected final MonetisationEvents monetisationEvents;

    public HoustonRequest(MonetisationEvents monetisationEvents) {
        this.monetisationEvents = monetisationEvents;
    }

    /**
     * Builds the request body sent to Houston
     */
    abstract JSONObject buildRequestJson() throws JSONException;

    /**
     * Returns the path of the Houston endpoint, on the prod or dev host as Utils.getHoustonEnv() says
     */
    abstract String getHoustonPath();

    /**
     * Reports the result to the monetisation events
     */
    abstract void callbackEvent(int requestStatus, String requestStatusMessage, String message);

    private HttpURLConnection createConnection() throws IOException {
        String host = Utils.getHoustonEnv() == Utils.HOUSTON_DEV ? houstonDevUrl : houstonProdUrl;
        String urlStr = Utils.getHoustonUrl(host + getHoustonPath());

        Utils.Log("[HoustonRequest] URL: " + urlStr);

        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);

        return conn;
    }

    private String getResponse(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
        StringBuilder result = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }

        return result.toString();
    }

    @Override
    public void run() {
        // Set thread ID to measure app data consumption
        TrafficStats.setThreadStatsTag(THREAD_ID);

        try {
            String requestData = buildRequestJson().toString();
            Utils.Log("[HoustonRequest] requestData: " + requestData);

            HttpURLConnection conn = createConnection();

            conn.connect();

            // Send request
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(requestData.getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            // Get response data
            int responseCode = conn.getResponseCode();
            String message = conn.getResponseMessage();
            InputStream inputStream = responseCode == HttpSuccessCode ? conn.getInputStream() : conn.getErrorStream();
            String response = inputStream != null ? getResponse(inputStream) : "";
            Utils.Log("[HoustonRequest] response: " + responseCode + " " + response);

            if (responseCode == HttpSuccessCode) {
                // Successful requests are reported with SuccessCode
                responseCode = SuccessCode;
            } else {
                // Retrieve message sent from server, if its error body is JSON
                try {
                    message = new JSONObject(response).optString("message", message);
                } catch (JSONException e) {
                    Utils.Log("[HoustonRequest] error body is not JSON");
                }
            }

            // Disconnects after InputStream is consumed
            conn.disconnect();

            callbackEvent(responseCode, message, response);
        } catch (Exception e) {
            Utils.LogError("[HoustonRequest] Exception: " + e.getMessage());
            callbackEvent(ExceptionCode, "[HoustonRequest] Exception: " + e.getMessage(), "");
        }
    }
}
