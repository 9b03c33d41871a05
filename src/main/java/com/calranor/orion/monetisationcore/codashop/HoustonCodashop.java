/*
 * Sends one encrypted POST request per run to an endpoint chosen by environment and action, and
 * reports the outcome through callbackEvent. run first checks the game key and the subclass data.
 * It then takes a GMT date string and derives an AES key by XORing the game key with that string.
 * It encrypts the subclass JSON in CTR mode under a fresh IV and posts IV and ciphertext as a form
 * body, sending the same string as the Date header. The reply is read as text and routed to error,
 * success or server-error handling, each ending in callbackEvent. Subclasses supply
 * buildRequestJson, hasValidData and callbackEvent; the base hasValidData returns false, so a bare
 * instance always ends with code -999.
 */
package com.calranor.orion.monetisationcore.codashop;

import android.net.TrafficStats;
import android.util.Base64;

import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable so the whole exchange can run off the calling thread; one instance holds one action and
 * game key, and each run builds a new date, key, IV and connection.
 */
public class HoustonCodashop implements Runnable {
    /**
     * Action names substituted for %s in the endpoint URL template; each subclass passes one to
     * this constructor.
     */
    protected static final String ACTION_TRANSACTIONS       = "transactions";
    protected static final String ACTION_SIMULATE_PURCHASE  = "simulatePurchase";
    protected static final String ACTION_CONSUME            = "consume";

    private final String houstonProdUrl = "https://prod-iap.example/partners/codashop/?action=%s";
    private final String houstonDevUrl = "https://dev-iap.example/partners/codashop/?action=%s";
    /**
     * Tag applied to this thread's socket traffic so network statistics attribute it to this code.
     */
    private final int THREAD_ID = 4246;

    private final String action;
    private final String gameKey;

    public HoustonCodashop(String action, String gameKey) {
        this.action = action;
        this.gameKey = gameKey;
    }

    @Override
    public void run() {
        // Set before any socket opens so the connection below is counted under the tag.
        TrafficStats.setThreadStatsTag(THREAD_ID);

        // Check gameKey
        if ( gameKey == null || gameKey.trim().isEmpty() ) {
            // A missing or blank key ends the run with only a log entry: no callback fires, unlike
            // every other failure path.
            Utils.LogError("[HoustonCodashop] Invalid or missing 'gameKey'.");
            return;
        }

        // Check the request data provided by the subclass
        if ( !hasValidData() ) {
            // -999 marks rejected input and is reported before any network work.
            final String errorMessage = "Invalid Request Data. Double check all parameters.";
            callbackEvent(-999, errorMessage, "");
            return;
        }

        // Fulfill the request
        try {
            //  Step 1 - Build the request: date header + encrypted body
            //  Use RFC 7231 datetime format for the Date header on the HTTP/1.1 request.
            final String httpDateTime = getDateTimeRFC7231();
            Utils.Log("[HoustonCodashop] date: " + httpDateTime);

            // The same date string feeds both the key derivation and the Date header. Computing it
            // once keeps the two identical even if the clock ticks over a second between uses.
            final String encryptedData = buildRequestData( httpDateTime );
            Utils.Log("[HoustonCodashop] data: " + encryptedData);

            HttpURLConnection conn = createConnection(httpDateTime);

            // Step 2 - establish connection
            conn.connect();

            //  Step 3 - write the request body
            final DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough because the body is
            // URL-encoded ASCII.
            wr.writeBytes(encryptedData);
            wr.flush();
            wr.close();

            // Step 4 - finalize the connection and process data received
            final int responseCode = conn.getResponseCode();
            final String responseMessage = conn.getResponseMessage();

            if ( responseCode == HttpURLConnection.HTTP_OK ) {
                final String jsonData = getJsonResponse( conn.getInputStream() );

                // A 200 reply can still carry an application error. A JSON object with both code
                // and code_str goes to the error path; anything else, including text that is not
                // JSON, counts as success.
                if ( hasErrorResponse(jsonData) ) {
                    processErrorResponse(jsonData);
                }
                else {
                    processSuccessResponse(jsonData);
                }
            }
            else {
                // Non-200 statuses are reported with the HTTP code itself as the callback code,
                // e.g. 500 with its reason phrase, and empty data.
                processServerError(responseCode, responseMessage);
            }

            conn.disconnect();
        }
        catch (Exception e) {
            Utils.LogError("[HoustonCodashop] Exception: " + e.getMessage());
            // Any failure in encrypting, connecting, reading or parsing an error reply lands here
            // and is reported as -998 with the exception message, which may be null.
            processServerError(-998, e.getMessage());
        }
    }

    /**
     * Hook returning the plaintext JSON to encrypt; the base version returns an empty string,
     * which encrypts to zero bytes.
     */
    protected String buildRequestJson() throws JSONException {
        Utils.LogError("[HoustonCodashop] Method buildRequestJson not implemented");
        return "";
    }

    /**
     * Hook checked before any network work; returning false ends the run with callback code -999.
     */
    protected boolean hasValidData() {
        Utils.LogError("[HoustonCodashop] Method hasValidData not implemented");
        return false;
    }

    /**
     * Hook for every outcome that has a callback: 0 with the reply on success; the server's code,
     * message and reply JSON on an error reply; an HTTP status or -998 with empty data; -999 for
     * invalid data.
     */
    protected void callbackEvent(int codeResponse, String messageResponse, String dataResponse) {
        Utils.LogError("[HoustonCodashop] Method callbackEvent not implemented");
    }

    // ------------------------------------------------------------- //
    // private methods (internal logic)
    // ------------------------------------------------------------- //

    private String buildRequestData(String date) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        // 1. Generate a 16 bytes initialization vector (IV): 12 random bytes followed by 4 zero bytes.
        final byte[] iv = getIV();

        // 2. Encrypt the request JSON with AES
        final byte[] encryptBytes = getDataEncrypted(iv, date);

        // 3. Base64 encode the encrypted data and IV, then URL-encode them
        final String encodedDataEncrypt = URLEncoder.encode( Base64.encodeToString(encryptBytes, Base64.DEFAULT), "UTF-8");
        // Base64.DEFAULT wraps long output and ends it with a newline. URLEncoder turns that
        // newline and any '+', '/' or '=' into percent escapes, so both fields survive form
        // decoding unchanged.
        final String encodedIV = URLEncoder.encode( Base64.encodeToString(iv, Base64.DEFAULT), "UTF-8");

        // 4. Body content: iv=${base64_iv}&data=${base64_data}, with the IV first.
        return String.format(Locale.US, "iv=%s&data=%s", encodedIV, encodedDataEncrypt);
    }

    /**
     * Opens but does not connect the POST connection. The caller must then call connect, write the
     * body and read the response in that order, since headers can only be set before connect.
     */
    private HttpURLConnection createConnection(String date) throws IOException {
        // The environment template first passes through Utils.getHoustonUrl, then %s is replaced
        // by the action, e.g. consume ends the URL with action=consume.
        final String url = String.format(Locale.US, Utils.getHoustonUrl(getHoustonUrl()), action);
        Utils.Log("[HoustonCodashop] url: " + url);

        URL mURL = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
        // Needed so the request body can be written through getOutputStream.
        conn.setDoOutput(true);

        // Setup request method and configuration
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The server sees the exact string that was used to derive the key.
        conn.setRequestProperty("Date", date);
        // Read timeout 10 s and connect timeout 15 s; either expiring throws and becomes callback
        // code -998.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);

        return conn;
    }

    /**
     * Reads the whole stream line by line and joins the lines with no separator, so a multi-line
     * JSON body is concatenated. Decoding uses the platform default charset.
     */
    private String getJsonResponse(InputStream inputStream) throws IOException {

        // 1. buffer the received data
        BufferedInputStream bis = new BufferedInputStream(inputStream);

        // 2. read all lines and join them
        BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
        StringBuilder sb = new StringBuilder();
        String buffer;
        while ((buffer = reader.readLine()) != null) {
            sb.append(buffer);
        }

        // 3. return json in string format
        return sb.toString();
    }

    /**
     * Encrypts the subclass JSON under the derived key and the given IV. CTR with no padding gives
     * ciphertext the same length as the plaintext bytes, e.g. a 60-byte JSON gives 60 bytes.
     */
    private byte[] getDataEncrypted(byte[] iv, String date) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The secret key is the game key XORed with the date header.
        final byte[] byteKeyAndDate = getKeyXorDate(date).getBytes();

        // configure encryption with proper cipher transformation
        SecretKeySpec keySpec = new SecretKeySpec(byteKeyAndDate, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        // The subclass JSON is built here, inside the encryption step, so a JSONException it
        // throws also ends in -998.
        final String requestJson = buildRequestJson();
        return cipher.doFinal( requestJson.getBytes() );
    }

    // -------------------------------------------------------------
    // Helpers - methods
    // -------------------------------------------------------------

    private String getKeyXorDate(String httpDateHeader) {
        // The output length always equals the game key length and the date string repeats
        // cyclically. A 32-char key against the 29-char date reuses date chars 0 to 2 for key
        // positions 29 to 31.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < gameKey.length(); i++) {
            // XOR each game key char with the date header, repeated as needed
            char gameKeyChar = gameKey.charAt(i);
            char dateHeaderChar = httpDateHeader.charAt(i % httpDateHeader.length());
            // XOR works on 16-bit chars, e.g. key char 'a' (0x61) with date char 'M' (0x4D) gives
            // 0x2C, a comma.
            char result = (char) (gameKeyChar ^ dateHeaderChar);
            sb.append(result);
        }
        return sb.toString();
    }

    /**
     * The zero tail makes the last 4 bytes act as the CTR block counter starting at zero. The 12
     * random bytes keep the IV different from request to request.
     */
    private byte[] getIV() {
        // 12 random bytes; the remaining 4 bytes stay zero.
        final SecureRandom random = new SecureRandom();
        byte[] random12bytes = new byte[12];
        random.nextBytes(random12bytes);

        byte[] ivCodashop = new byte[16];
        // new byte[16] is zero-filled, so copying only 12 bytes leaves bytes 12 to 15 at zero.
        System.arraycopy(random12bytes, 0, ivCodashop, 0, 12);

        return ivCodashop;
    }

    /**
     * Returns true only for a parseable JSON object holding both code and code_str; an array,
     * plain text or empty reply returns false.
     */
    private boolean hasErrorResponse(String jsonData) {
        boolean hasError = false;

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            hasError = jsonObject.has("code") && jsonObject.has("code_str");
        }
        catch (JSONException e){
            // Not a JSON object: treated as no error.
        }

        return hasError;
    }

    /**
     * Parses the reply again and forwards the server's numeric code and code_str text. getInt
     * throws JSONException if code cannot be read as a number, which run reports as -998.
     */
    private void processErrorResponse(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);

        int code = 0;
        String message = "";

        if ( jsonObject.has("code") && jsonObject.has("code_str")) {
            code = jsonObject.getInt("code");
            message = jsonObject.getString("code_str");
        }

        Utils.LogError("[HoustonCodashop] responseError: " + code + " | " + message);

        callbackEvent(code, message, jsonData);
    }

    /**
     * Used both for non-200 statuses and for exceptions; data is always empty here.
     */
    private void processServerError(int code, String message) {
        Utils.LogError("[HoustonCodashop] responseServerError: " + code + " | " + message);

        callbackEvent(code, message, "");
    }

    /**
     * Code 0 with an empty message signals success; the raw reply text is passed as data whether
     * it is JSON or not.
     */
    private void processSuccessResponse(String jsonData) {
        Utils.Log("[HoustonCodashop] responseSuccess: " + jsonData);

        callbackEvent(0, "", jsonData);
    }

    // -------------------------------------------------------------
    // Helpers - helper methods
    // -------------------------------------------------------------

    private String getDateTimeRFC7231() {
        // Formats the current instant in GMT with US English names, so weekday and month
        // abbreviations do not depend on the device locale. With a two-digit day the result is
        // always 29 chars.
        final Calendar calendar = Calendar.getInstance();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        return simpleDateFormat.format( calendar.getTime() );
    }

    private String getHoustonUrl() {
        // Uses the dev template only when Utils reports the dev environment; any other value uses
        // production.
        return Utils.getHoustonEnv() == Utils.HOUSTON_DEV ? houstonDevUrl : houstonProdUrl;
    }
}
