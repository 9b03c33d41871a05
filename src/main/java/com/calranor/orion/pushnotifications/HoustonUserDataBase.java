/*
 * Runs one authenticated request against the Houston user-data service on whichever thread
 * executes it and hands the outcome to callbackEvent. Subclasses supply three hooks: hasValidData
 * gates the run, buildRequestJson gives the payload, and callbackEvent delivers results. The base
 * versions only log, and hasValidData returns false, so the base class on its own reports a 400.
 * run authenticates through HoustonAuthenticator and builds the URL with the action as its last
 * path segment. It then sends either a POST with token and payload in a JSON body or a GET with
 * both in the query. The process methods turn each kind of result into callbackEvent calls.
 */
package com.calranor.orion.pushnotifications;

import android.net.TrafficStats;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonUserDataBase implements Runnable{
    /**
     * The third slot takes the action, for example "get", which becomes the path kept by a
     * userDataUrl override.
     */
    private static final String registerRequestUserDataFormat = "https://user-data-%s-%s.houston-services.ubi.com/%s";
    /**
     * data receives buildRequestJson's output unquoted, so that output must already be a JSON
     * value.
     */
    private static final String registerBodyUserDataFormat = "{ \"AToken\": \"%s\",\"data\": %s }";
    /**
     * For GET, buildRequestJson's output is appended right after this, so it must begin with '&'
     * or be empty.
     */
    private static final String getRequestAuthParam = "?AToken=%s";

    private final String action;

    private final RequestType requestType;
    private final boolean isProd;
    private final int productId;
    private final String userId;
    private final String language;
    private final HashMap<String, String> accounts;
    /**
     * Tag applied through TrafficStats to socket traffic of the running thread, so its network use
     * is attributed to this value.
     */
    private final int THREAD_ID = 6723;

    public HoustonUserDataBase(String action, RequestType requestType, boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts){
        this.action = action;
        this.requestType = requestType;
        this.isProd = isProd;
        this.productId = productId;
        this.userId = userId;
        this.language = language;
        this.accounts = accounts;
    }

    @Override
    public void run(){
        TrafficStats.setThreadStatsTag(THREAD_ID);

        // Checked before any network call. A failing check reports 400 with empty data and sends
        // nothing.
        if (!hasValidData()) {
            callbackEvent(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid Request Data. Double check all parameters.", "");
            return;
        }

        try{
            DeviceAuthenticationV2 authAttempt = new DeviceAuthenticationV2();
            // The base userId is the identity that authenticates, sent as the id of the auth body.
            if (HoustonAuthenticator.authenticate(authAttempt, isProd, productId, userId, language, accounts)) {
                String buildObject = buildRequestJson();

                String userDataServiceUrl = HoustonManagerV2.getHoustonUrl(HoustonManagerV2.userDataUrl, String.format(Locale.US,
                        registerRequestUserDataFormat,
                        productId,
                        isProd ? "prod" : "dev",
                        action));


                String responseBody;
                if(requestType == RequestType.POST){
                    String requestBody = String.format(
                            Locale.US,
                            registerBodyUserDataFormat,
                            authAttempt.AToken,
                            buildObject);

                    Logger.logInfo("[HoustonUserDataBase] User Data Body: " + String.format(Locale.US, registerBodyUserDataFormat, "***", buildObject));
                    responseBody = executePostRequest(userDataServiceUrl, requestBody);
                } else {
                    String authParams = String.format(
                            Locale.US,
                            getRequestAuthParam,
                            authAttempt.AToken);

                    // For example, ".../get?AToken=t&userId=7" for a payload of "&userId=7".
                    String getRequest = userDataServiceUrl + authParams + buildObject;

                    responseBody = executeGetRequest(getRequest);
                }

                // A non-200 status or an empty 200 already fired callbackEvent via
                // processServerError.
                if (responseBody.equals(""))
                {
                    // return error user_data HTTP Request fail
                    Logger.logError("[HoustonUserDataBase] User Data: Houston response is null or empty");
                } else if (!hasErrorResponse(responseBody)) {
                    // A 200 carrying code and code_str already fired callbackEvent in
                    // processErrorResponse.
                    processSuccessResponse(responseBody);
                }
            } else {
                // Every false result from authenticate is reported as 401 with a fixed message,
                // whatever caused it.
                processServerError(HttpURLConnection.HTTP_UNAUTHORIZED, "Houston authentication unsuccessful");
            }
        } catch (Exception ex) {
            Logger.logError("[HoustonUserDataBase] Exception: " + ex.getMessage());
            // Covers IO and JSON exceptions from authentication or the request, such as a refused
            // connection. These are reported as 400 with the exception message.
            processServerError(HttpURLConnection.HTTP_BAD_REQUEST, ex.getMessage());
        }
    }

    @NonNull
    private String executeGetRequest(@NonNull String url) throws IOException, JSONException {
        // The regex masks the token up to the next '&', so "AToken=t&userId=7" is logged as
        // "AToken=***&userId=7".
        Logger.logInfo("[HoustonUserDataBase] executeGetRequest url: " + url.replaceAll("AToken=[^&]*", "AToken=***"));

        URL authServiceUrl = new URL(url);

        HttpURLConnection connection = (HttpURLConnection)authServiceUrl.openConnection();
        connection.setRequestMethod("GET");
        // A GET sends no body, so neither an output stream nor a content type is set.
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        int timeout = HoustonManagerV2.getTimeoutMs();
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);
        connection.connect();

        String responseData = processResponse(connection);

        connection.disconnect();
        return responseData;
    }

    @NonNull
    private String executePostRequest(@NonNull String url, @NonNull String requestBody) throws IOException, JSONException {
        Logger.logInfo("[HoustonUserDataBase] executePostRequest url: " + url);

        URL authServiceUrl = new URL(url);

        HttpURLConnection connection = (HttpURLConnection)authServiceUrl.openConnection();

        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/json");

        int timeout = HoustonManagerV2.getTimeoutMs();
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);
        // The body has to be written and closed before processResponse asks for the status.
        connection.connect();

        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        // The JSON body is sent as UTF-8.
        wr.write(requestBody.getBytes(StandardCharsets.UTF_8));
        wr.flush();
        wr.close();

        String responseData = processResponse(connection);

        connection.disconnect();
        return responseData;
    }

    private String getJsonResponse(InputStream inputStream) throws IOException {
        BufferedInputStream responseBuffered = new BufferedInputStream(inputStream);
        BufferedReader responseReader = new BufferedReader(new InputStreamReader(responseBuffered));

        StringBuilder event = new StringBuilder();
        String line;
        while ((line=responseReader.readLine()) != null) {
            event.append(line);
        }
        return event.toString();
    }

    /**
     * True only when the text parses as a JSON object holding code and code_str. Other text, even
     * non-JSON, is treated as success content by run.
     */
    private boolean hasErrorResponse(String data) {
        boolean isEventError = false;
        try{
            JSONObject errorEvent = new JSONObject(data);
            if (errorEvent.has("code") && errorEvent.has("code_str")) {
                isEventError = true;
            }
        } catch (JSONException ignored) {}
        return isEventError;
    }

    /**
     * code_str becomes codeStr and the whole body is passed as data. A non-numeric code throws
     * before the callback, and run then reports 400.
     */
    private void processErrorResponse(String data) throws JSONException {
        JSONObject jsonResponseError = new JSONObject(data);
        int code = 0;
        String codestr = "";
        if (jsonResponseError.has("code") && jsonResponseError.has("code_str")) {
            code = jsonResponseError.getInt("code");
            codestr = jsonResponseError.getString("code_str");
        }
        Logger.logError("[HoustonUserDataBase] responseError: " + code + " | " + codestr);
        callbackEvent(code, codestr, data);
    }

    /**
     * Shared by GET and POST. Non-200 reports the status and reason phrase, then returns "". An
     * empty 200 is reported as an error too.
     */
    private String processResponse(@NonNull HttpURLConnection connection) throws IOException, JSONException {
        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();

        String responseData = "";
        if(responseCode == HttpURLConnection.HTTP_OK) {
            //Response ok
            responseData = getJsonResponse(connection.getInputStream());
            if (hasErrorResponse(responseData)) {
                processErrorResponse(responseData);
            } else if (responseData.isEmpty()) {
                processServerError(responseCode, "Houston response is null or empty");
            }
        } else {
            processServerError(responseCode, responseMessage);
        }
        return responseData;
    }

    private void processServerError(int code, String message) {
        Logger.logError("[HoustonUserDataBase] responseServerError: " + code + " | " + message);
        // Server errors carry the HTTP status as code, the reason phrase as codeStr, and empty
        // data.
        callbackEvent(code, message, "");
    }

    private void processSuccessResponse(String jsonResponse) {
        Logger.logInfo("[HoustonUserDataBase] responseSuccess: " + jsonResponse);
        // Code 0 with an empty codeStr marks success; the raw response text is the data.
        callbackEvent(0, "", jsonResponse);
    }

    /**
     * Subclass hook: for POST it returns a JSON value placed under data, for GET a query fragment
     * appended after the token.
     */
    protected String buildRequestJson() {
        Logger.logError("[HoustonUserDataBase] Method buildRequestJson not implemented");
        return "";
    }

    /**
     * Subclass hook that receives every outcome. Its code is 0, an HTTP status, or the code field
     * of an error body.
     */
    protected void callbackEvent(int code, String codeStr, String jsonData) {
        Logger.logError("[HoustonUserDataBase] Method callbackEvent not implemented");
    }

    /**
     * Subclass hook; returning false makes run report 400 without contacting any service.
     */
    protected boolean hasValidData() {
        Logger.logError("[HoustonUserDataBase] Method hasValidData not implemented");
        return false;
    }
}
