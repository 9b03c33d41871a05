/*
 * Authenticates a device against the Houston auth service and fills a DeviceAuthenticationV2 with
 * the reply. authenticate builds the request URL and a JSON body from the device id, language and
 * external accounts. It sends them through executePostRequest and copies the token, user, country,
 * code, message and external accounts out of the JSON reply. executePostRequest opens the
 * connection via createConnection, writes the body, and returns text only for HTTP 200. Any other
 * status is logged and yields an empty string, which authenticate treats as failure. Apart from
 * the timeout and the auth URL override read from HoustonManagerV2, no state is kept between
 * calls.
 */
package com.calranor.orion.pushnotifications;

import android.text.TextUtils;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonAuthenticator
{
    /**
     * Filled with the product id and then "prod" or "dev", so product 42 in production gives a
     * host name carrying "42-prod". HoustonManagerV2.getHoustonUrl may then swap the scheme and
     * host while keeping the "/auth" path.
     */
    private static final String authenticationRequestProductEnvironmentFormat = "https://authentication-%s-%s.houston-services.ubi.com/auth";
    /**
     * The id slot receives the deviceId argument. The third slot takes the already joined account
     * pairs, so the braces stay even when there are none.
     */
    private static final String authenticationBodyDeviceLanguageAccountsFormat =
        "{ \"id\": \"%s\", \"lang\": \"%s\", \"externalAccounts\": { %s } }";

    /**
     * Keys for the JSON Attributes of the Authentication V2 response
     */
    private static final String authAToken = "AToken";
    private static final String authUserId = "userId";
    private static final String authCountry = "country";
    private static final String authCode = "code";
    private static final String authMessage = "message";
    private static final String authExternalAccounts = "externalAccounts";

    /**
     * Tries to authenticate against the MCS api V2
     *
     * @param authentication Receives the fields of the authentication response
     * @param isProdEnv The target env to point the authentication request
     * @param productId The targeted product id for the authentication request
     * @param deviceId The current device id
     * @param deviceLanguage The device language
     * @param accounts The external accounts associated with the push/sdk
     * @return boolean True if the authentication succeded, False if the authentication failed
     * @throws IOException If the request fails
     * @throws JSONException If an error response can't be parsed
     */
    public static boolean authenticate(
        DeviceAuthenticationV2 authentication,
        boolean isProdEnv,
        int productId,
        String deviceId,
        String deviceLanguage,
        HashMap<String, String> accounts) throws IOException, JSONException
    {
        Logger.logInfo("Authenticating...");

        String externalAccounts = "";
        // An empty map leaves externalAccounts as "", so the body still carries
        // "externalAccounts": {  }.
        if (accounts.size() > 0)
        {
            ArrayList<String> kvps = new ArrayList<>();
            for (Map.Entry<String, String> entry : accounts.entrySet()) {
                // Each entry becomes one quoted pair: for {a=1, b=2} that is "a" : "1" and "b" :
                // "2". HashMap iteration order decides their order in the body.
                kvps.add("\"" + entry.getKey() + "\" : \"" + entry.getValue() + "\"");
            }

            // Joined with commas and no spaces, giving "a" : "1","b" : "2" for the example above.
            externalAccounts = TextUtils.join(",", kvps.toArray(new String[0]));
        }

        // The host is formatted first; getHoustonUrl only replaces scheme and host when
        // HoustonManagerV2.setAuthUrl stored a non-null override.
        String authServiceUrl = HoustonManagerV2.getHoustonUrl(HoustonManagerV2.authUrl, String.format(
            Locale.US,
            authenticationRequestProductEnvironmentFormat,
            productId,
            isProdEnv ? "prod" : "dev"));

        String body = String.format(
            Locale.US,
            authenticationBodyDeviceLanguageAccountsFormat,
            deviceId,
            deviceLanguage,
            externalAccounts);

        Logger.logInfo("Authenticating: " + body);

        String responseBody = executePostRequest(authServiceUrl, body);

        // executePostRequest returns "" for every non-200 status and for a 200 with no body, so
        // both end here without touching the authentication fields.
        if (responseBody.equals(""))
        {
            // return error authenticating HTTP Request fail
            Logger.logError("Authenticating: Houston response is null or empty");
            return false;
        }

        try
        {
            // Fields missing from the reply fall back to "", or 0 for code. Once this block
            // completes, none of them is left null.
            JSONObject responseJSON = new JSONObject(responseBody);
            authentication.AToken = responseJSON.has(authAToken) ? responseJSON.getString(authAToken) : "";
            authentication.country = responseJSON.has(authCountry) ? responseJSON.getString(authCountry) : "";
            authentication.userId = responseJSON.has(authUserId) ? responseJSON.getString(authUserId) : "";
            authentication.message = responseJSON.has(authMessage) ? responseJSON.getString(authMessage) : "";
            authentication.code = responseJSON.has(authCode) ? responseJSON.getInt(authCode) : 0;

            // The map is replaced even when the reply has no externalAccounts object, in which
            // case it stays empty. Otherwise every key is copied with its value read as a string.
            JSONObject auxExternalAccounts = responseJSON.has(authExternalAccounts) ? responseJSON.getJSONObject(authExternalAccounts) : null;
            authentication.externalAccounts = new HashMap<>();

            if (auxExternalAccounts != null)
            {
                //parsing
                Iterator eaItems = auxExternalAccounts.keys();
                while (eaItems.hasNext())
                {
                    String key = (String) eaItems.next();
                    String value = auxExternalAccounts.getString(key);
                    authentication.externalAccounts.put(key, value);
                }
            }

            // The presence of a message key alone decides failure, even though the fields above
            // are already filled. A reply without that key counts as success whatever value code
            // holds.
            if (responseJSON.has(authMessage))
            {
                // return error messsage from houston
                Logger.logError("Authenticating: Houston returns error: " + authentication.message);
                return false;
            }
        }
        catch (JSONException e1)
        {
            // Reached when the body is not a JSON object or a field has the wrong type. Fields
            // assigned before the failing one remain on the authentication object.
            e1.printStackTrace();
            // return error parsing json response
            Logger.logError("(1) Authenticating: Houston response is not valid: " + responseBody);
            return false;
        }

        Logger.logInfo("Authentication Successful!");
        // Only whether the token is empty shows in the log; its value is masked.
        Logger.logInfo("AToken: " + (authentication.AToken.isEmpty() ? "" : "***") + ", UserId: " + authentication.userId +
                ", Country: " + authentication.country + ", Code: " + authentication.code +
                ", Message: " + authentication.message);
        return true;
    }

    /**
     * Prepares a POST with JSON headers but does not connect it; setDoOutput has to come before
     * the output stream is requested. HoustonManagerV2.getTimeoutMs, 20 000 ms by default, bounds
     * both the connect and each read.
     */
    private static HttpURLConnection createConnection(@NonNull String url) throws IOException {
        Logger.logInfo("[HoustonAuthenticator] url: " + url);

        URL authServiceUrl = new URL(url);

        HttpURLConnection connection = (HttpURLConnection)authServiceUrl.openConnection();
        connection.setDoOutput(true);

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/json");

        int timeout = HoustonManagerV2.getTimeoutMs();
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);
        return connection;
    }

    /**
     * Connects, writes and closes the UTF-8 body, and only then asks for the status.
     * getResponseCode blocks until the server answers.
     */
    @NonNull
    private static String executePostRequest(@NonNull String url, @NonNull String requestBody) throws IOException, JSONException {
        HttpURLConnection connection = createConnection(url);
        connection.connect();

        // The JSON body is sent as UTF-8.
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.write(requestBody.getBytes(StandardCharsets.UTF_8));
        wr.flush();
        wr.close();

        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();

        String responseData = "";
        // Only a 200 returns a body. A 200 whose JSON carries code and code_str is logged as an
        // error but still returned, so authenticate parses it like any other reply.
        if(responseCode == HttpURLConnection.HTTP_OK) {
            //Response ok
            responseData = getJsonResponse(connection.getInputStream());
            if (hasErrorResponse(responseData)) {
                processErrorResponse(responseData);
            }
        } else {
            processServerError(responseCode, responseMessage);
        }

        connection.disconnect();
        return responseData;
    }

    /**
     * Lines are joined without their line breaks. JSON text survives this because raw newlines can
     * only sit between tokens, never inside strings.
     */
    private static String getJsonResponse(InputStream inputStream) throws IOException {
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
     * True only when the text parses as a JSON object holding both code and code_str; text that
     * cannot be parsed counts as no error.
     */
    private static boolean hasErrorResponse(String data) {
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
     * Only logs. If code is not numeric, getInt throws, and that JSONException leaves both
     * executePostRequest and authenticate.
     */
    private static void processErrorResponse(String data) throws JSONException {
        JSONObject jsonResponseError = new JSONObject(data);
        int code = 0;
        String codestr = "";
        if (jsonResponseError.has("code") && jsonResponseError.has("code_str")) {
            code = jsonResponseError.getInt("code");
            codestr = jsonResponseError.getString("code_str");
        }
        Logger.logError("[HoustonAuthenticator] responseError: " + code + " | " + codestr);
    }

    private static void processServerError(int code, String message) {
        Logger.logError("[HoustonAuthenticator] responseServerError: " + code + " | " + message);
    }
}
