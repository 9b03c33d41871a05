package com.calranor.orion.monetisationcore.eos;

import android.net.TrafficStats;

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

public abstract class HoustonEOS implements Runnable {
    // Constants
    private final int THREAD_ID = 4247; // For measuring app network consumption
    private final int SuccessCode = 0;
    private final int HttpSuccessCode = 200;
    private final int EosEntitlementNotFoundCode = 4000;

    // EOS Monetisation interface object
    protected EOSMonetisationEvents monetisationEvents;

    /**
     * JSON data sent to Houston backend
     */
    protected String dataJson;

    public HoustonEOS(String InJsonData, EOSMonetisationEvents InMonetisationEvents) {
        dataJson = InJsonData;
        monetisationEvents = InMonetisationEvents;
    }


    // Abstract methods
    /**
     * Handles the response received from Houston
     */
    abstract void ProcessResponse(JSONObject jsonResponse, int responseCode, String message);

    /**
     * Builds the request body sent to Houston
     */
    abstract String buildRequestData();

    /**
     * Returns the Houston endpoint URL
     */
    abstract String getHoustonUrl();


    private HttpURLConnection createConnection() throws IOException {
        String urlStr = Utils.getHoustonUrl(getHoustonUrl());

        Utils.Log("[HoustonEOS] URL: " + urlStr);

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

    /**
     * Read InputStream and generate JSON Object from it
     *
     * @param InStream The InputStream containing the JSON data.
     * @return A JSONObject representing the JSON data from the InputStream.
     * @throws JSONException If there is an issue with JSON formatting or parsing.
     * @throws IOException   If there is an issue reading from the InputStream.
     */
    private JSONObject getJsonResponse(InputStream InStream) throws IOException, JSONException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(InStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(bufferedInputStream));
        StringBuilder result = new StringBuilder();

        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }

        return new JSONObject(result.toString());
    }

    @Override
    public void run() {
        // Set thread ID to measure app data consumption
        TrafficStats.setThreadStatsTag(THREAD_ID);

        String message = "";
        // Result code reported to ProcessResponse, -1 until a response code is received
        int responseCode = -1;

        try {
            HttpURLConnection conn = createConnection();

            conn.connect();

            // Send request
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.write(buildRequestData().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            // Get response data
            responseCode = conn.getResponseCode();
            message = conn.getResponseMessage();
            InputStream inputStream;
            if (responseCode == HttpSuccessCode) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
            }

            // Convert InputStream to JSONObject for simpler manipulation
            JSONObject jsonResponse = getJsonResponse(inputStream);

            if (responseCode == HttpSuccessCode) {
                jsonResponse.put("ubisoftTransactionId", conn.getHeaderField("ubisoft-transaction-id"));
                Utils.Log("[HoustonEOS] jsonResponse: " + jsonResponse);
                // Successful requests are reported with SuccessCode
                responseCode = SuccessCode;
            } else {
                // Houston codes are not always sent as HttpCodes. Overwrite error code if receiving HttpsResponse directly
                if (jsonResponse.has("status") && jsonResponse.getString("status").equals("ENTITLEMENT_NOT_FOUND")) {
                    responseCode = EosEntitlementNotFoundCode;
                }

                // Retrieve message sent from server
                if (jsonResponse.has("message")) {
                    message = jsonResponse.getString("message");
                }

                Utils.Log("[HoustonEOS] jsonResponse: " + jsonResponse);
            }

            // Conclude request with response data
            ProcessResponse(jsonResponse, responseCode, message);

            // Disconnects after InputStream is consumed
            conn.disconnect();

        } catch (Exception e) {
            ProcessResponse(null, responseCode, "[HoustonEOS] Exception: " + e.getMessage() + ". Request message:" + message);
        }
    }
}
