/*
 * Registers a device for push notifications. registerDevice first authenticates through
 * HoustonAuthenticator, then posts the obtained token, a platform string, the device token and the
 * language to the devices service. It reports the outcome through
 * PushNotificationsEvents.OnHoustonRegistrationFinished. The work runs on one background thread
 * per instance; a new call interrupts the previous thread, whose callbacks are then suppressed.
 * Static state is shared with the other request classes: the environment flag, the timeout in
 * seconds that getTimeoutMs turns into milliseconds, and optional URL overrides applied by
 * getHoustonUrl.
 */
package com.calranor.orion.pushnotifications;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HoustonManager provides:
 *
 * (1) Authentication against the Houston auth service
 * (2) Device Registration method to POST Houston devices service
 * (3) Push Notifications Events to forward data to user
 */
public class HoustonManagerV2
{
    /**
     * Filled with the product id, then "prod" or "dev", like the auth format. The "/devices" path
     * survives a devicesUrl override.
     */
    private static final String registerRequestProductEnvironmentFormat = "https://push-notifications-%s-%s.houston-services.ubi.com/devices";
    /**
     * The AToken slot receives the token from authentication. The log line in registerDevice
     * reuses this format with the token masked.
     */
    private static final String registerBodyATokenPlatformTokenLocaleFormat =
        "{ \"AToken\": \"%s\", \"platform\": \"%s\", \"device\": \"%s\", \"locale\": \"%s\" }";

    /**
     * Keys for the JSON Attributes of the Register Device V2 response
     */
    private static final String deviceId = "id";
    private static final String deviceFederatedId = "federatedId";
    private static final String devicePlatform = "platform";
    private static final String deviceDevice = "device";
    private static final String deviceTimezone = "timezone";
    private static final String deviceLocale = "locale";
    private static final String deviceStatus = "status";
    private static final String deviceMessage = "message";

    /**
     * Written by registerDevice and read through isProdEnv(). HoustonAuthenticator and
     * HoustonUserDataBase get the environment as an argument instead.
     */
    private static boolean isProdEnv = false;
    /**
     * In seconds; getTimeoutMs multiplies it by 1000, so the default gives 20 000 ms for both
     * connect and read timeouts.
     */
    private static int requestTimeout = 20;
    /**
     * Scheme and host (e.g. "http://127.0.0.1:8080", optionally with a path prefix) that replace
     * those of the Houston auth, devices and user-data URLs; null keeps the URLs the formats name.
     */
    static String authUrl = null;
    static String devicesUrl = null;
    static String userDataUrl = null;
    private Context launchingContext = null;
    private static final String firebasePlatform = "android-firebase";
    /**
     * The latest registration thread, kept only so the next registerDevice call can interrupt it.
     */
    private Thread thread;

    /**
     * Sets the timeout of each Http request sent by the SDK
     * @param timeout The timeout in Seconds.
     */
    public static void setTimeout(int timeout)
    {
        // Each request reads the timeout when it opens its connection. A connection already open
        // keeps the old value.
        requestTimeout = timeout;
        Logger.logInfo("HoustonManager: setTimeout " + timeout);
    }

    /**
     * Passing null restores the host named by the format, since getHoustonUrl returns the
     * formatted URL unchanged for a null setting.
     */
    public static void setAuthUrl(String url)
    {
        authUrl = url;
    }

    public static void setDevicesUrl(String url)
    {
        devicesUrl = url;
    }

    public static void setUserDataUrl(String url)
    {
        userDataUrl = url;
    }

    /**
     * Returns the formatted url, moved to the server given by setting (one of the urls above) if
     * it is set.
     */
    static String getHoustonUrl(String setting, String url)
    {
        if (setting == null)
            return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        // A URL with no path after its host yields the setting alone.
        return setting + (path < 0 ? "" : url.substring(path));
    }

    public void enableDebug(boolean enable){
        Logger.setEnableDebug(enable);
        Logger.logInfo("Debug logs for HoustonManager are enabled");
    }

    public void initialize(@NonNull Activity activity)
    {
        Logger.logInfo("Initializing Houston Manager");

        // Stores the application context rather than the activity itself.
        launchingContext = activity.getApplicationContext();
        if(launchingContext == null)
            Logger.logError("Houston Manager initialization: Context is not set!");
    }

    public static boolean isProdEnv(){
        return isProdEnv;
    }

    /**
     * Unlike HoustonAuthenticator's version, this returns the error body for non-200 statuses as
     * well. registerDevice can then parse the status and message the service sent back.
     */
    @NonNull
    private String executePostRequest(@NonNull String url, @NonNull String requestBody) throws IOException {
        Logger.logInfo("executePostRequest");
        URL authServiceUrl = new URL(url);
        int timeout = getTimeoutMs();

        HttpURLConnection connection = (HttpURLConnection)authServiceUrl.openConnection();

        connection.setRequestMethod("POST");
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("User-Agent", "com.calranor.orion");

        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/json");

        connection.setDoOutput(true);
        // Requesting the output stream already opens the connection, so the later connect() call
        // has no further effect.
        OutputStream out = connection.getOutputStream();
        byte[] byteRequestBody = requestBody.getBytes(StandardCharsets.UTF_8);

        out.write(byteRequestBody, 0, byteRequestBody.length);
        connection.connect();

        //Perform request
        int statusCode = connection.getResponseCode();
        Logger.logInfo("Response Code: " + statusCode);

        InputStream responseStream;
        if(statusCode == HttpURLConnection.HTTP_OK) {
            //Response ok
            responseStream = connection.getInputStream();
        } else {
            // getErrorStream can return null, for example when the server sent no body. The null
            // check below then leaves the response empty.
            responseStream = connection.getErrorStream();
        }

        final StringBuilder response = new StringBuilder();
        if (responseStream != null) {
            BufferedReader responseReader = null;
            int read = 0;
            char[] chars = new char[1024];
            responseReader = new BufferedReader(new InputStreamReader(responseStream));
            // Reads in 1024-char chunks until read returns -1 at the end of the stream.
            while ((read = responseReader.read(chars, 0, chars.length)) > 0)
                response.append(chars, 0, read);
        }

        connection.disconnect();

        // The error body is logged and still returned. Only an empty body sends registerDevice
        // down its NETWORK_ERROR path.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            //show errors only
            Logger.logError("Response Code: " + statusCode + ", Response Error: " + response);
        }
        return response.toString();
    }

    /**
     * Authenticates the device and registers its token with the Houston devices service
     *
     * @param productId The targeted product id for the authentication request
     * @param deviceToken The device token sent to the devices service
     */
    public void registerDevice(
        boolean isProdEnv,
        int productId,
        @NonNull String userId,
        @NonNull String deviceToken,
        @NonNull String deviceLang,
        PushNotificationsEvents pushNotificationsEvents)
    {
        // Delegates with an empty accounts map, so the auth body carries an empty externalAccounts
        // object.
        registerDevice(isProdEnv, productId, userId, deviceToken, deviceLang, new HashMap<>(),pushNotificationsEvents);
    }

    /**
     * Authenticates the device and registers its token with the Houston devices service
     *
     * @param productId The targeted product id for the authentication request
     * @param deviceToken The device token sent to the devices service
     * @param accounts The external accounts sent with the authentication request
     */
    public void registerDevice(
        boolean isProdEnv,
        int productId,
        @NonNull String userId,
        @NonNull String deviceToken,
        @NonNull String deviceLang,
        @NonNull HashMap<String, String> accounts,
        PushNotificationsEvents pushNotificationsEvents)
    {
        Logger.logInfo("(*) Register device: begin ");
        // Set before the thread starts, so isProdEnv() reflects the latest call even while an
        // earlier attempt is still running.
        HoustonManagerV2.isProdEnv = isProdEnv;

        // Interrupting only raises the old thread's flag. Every callback below checks that flag
        // first, so a superseded attempt does not report after the new one.
        if(thread != null) {
            thread.interrupt();
        }

        thread = new Thread(()-> {
            try {
                DeviceAuthenticationV2 authAttempt = new DeviceAuthenticationV2();

                // The userId argument fills the id field of the auth body.
                if (HoustonAuthenticator.authenticate(authAttempt, isProdEnv, productId, userId, deviceLang, accounts)) {
                    Logger.logInfo("(2) Devices...");

                    // Built only after authentication succeeded; a devicesUrl override applies
                    // here.
                    String deviceServiceUrl = getHoustonUrl(devicesUrl, String.format(Locale.US,
                            registerRequestProductEnvironmentFormat,
                            productId,
                            isProdEnv ? "prod" : "dev"));

                    String requestBody = String.format(
                            Locale.US,
                            registerBodyATokenPlatformTokenLocaleFormat,
                            authAttempt.AToken,
                            firebasePlatform,
                            deviceToken,
                            deviceLang);

                    Logger.logInfo("(2) Devices: " + String.format(Locale.US, registerBodyATokenPlatformTokenLocaleFormat, "***", firebasePlatform, deviceToken, deviceLang));

                    String responseBody = "";
                    DeviceRegistrationV2 registrationAttempt = new DeviceRegistrationV2();
                    try {

                        responseBody = executePostRequest(deviceServiceUrl, requestBody);
                        // Empty means either a non-200 with no error body or a 200 with no body.
                        if (responseBody.equals("")) {
                            Logger.logError("(2) Devices: Houston response is null or empty");
                            if(!Thread.currentThread().isInterrupted()) pushNotificationsEvents.OnHoustonRegistrationFinished("", "NETWORK_ERROR", "Houston response is null or empty");
                            return;
                        }
                        // Error bodies from non-200 statuses are parsed too. A service error
                        // carrying status and message ends in the final callback with those
                        // values.
                        JSONObject responseJSON = new JSONObject(responseBody);
                        registrationAttempt.id = responseJSON.has(deviceId) ? responseJSON.getString(deviceId) : "";
                        registrationAttempt.federatedId = responseJSON.has(deviceFederatedId) ? responseJSON.getString(deviceFederatedId) : "";
                        registrationAttempt.platform = responseJSON.has(devicePlatform) ? responseJSON.getString(devicePlatform) : "";
                        registrationAttempt.device = responseJSON.has(deviceDevice) ? responseJSON.getString(deviceDevice) : "";
                        registrationAttempt.timezone = responseJSON.has(deviceTimezone) ? responseJSON.getString(deviceTimezone) : "";
                        registrationAttempt.locale = responseJSON.has(deviceLocale) ? responseJSON.getString(deviceLocale) : "";
                        registrationAttempt.status = responseJSON.has(deviceStatus) ? responseJSON.getString(deviceStatus) : "";
                        registrationAttempt.message = responseJSON.has(deviceMessage) ? responseJSON.getString(deviceMessage) : "";
                    } catch (JSONException e1) {
                        // return error parsing json response
                        e1.printStackTrace();
                        // The parse error's message becomes the callback description, and the
                        // partly filled registration is dropped.
                        String desc = e1.getMessage();
                        Logger.logError("(2) Devices: Houston response is not valid: " + responseBody);
                        if(!Thread.currentThread().isInterrupted()) pushNotificationsEvents.OnHoustonRegistrationFinished("", "JSON_ERROR", desc);
                        return;

                    }

                    Logger.logInfo("(2) Devices: UserID: " + registrationAttempt.id +
                            ", FederatedID: " + registrationAttempt.federatedId +
                            ", Platform: " + registrationAttempt.platform +
                            ", Device: " + registrationAttempt.device +
                            ", Timezone: " + registrationAttempt.timezone +
                            ", Locale: " + registrationAttempt.locale +
                            ", Status: " + registrationAttempt.status +
                            ", Message: " + registrationAttempt.message);
                    // federatedId goes first; whether registration worked is carried only by
                    // status and message as the service returned them, each "" when absent.
                    if(!Thread.currentThread().isInterrupted()) pushNotificationsEvents.OnHoustonRegistrationFinished(registrationAttempt.federatedId, registrationAttempt.status, registrationAttempt.message);
                    Logger.logInfo("(*) Register device: end");
                } else {
                    // authenticate returned false: an empty reply, a non-200, an unparsable reply,
                    // or a reply with a message key.
                    if(!Thread.currentThread().isInterrupted()) pushNotificationsEvents.OnHoustonRegistrationFinished("", "AUTHENTICATION_ERROR", "Houston authentication unsuccessful");
                }
            }catch (InterruptedIOException iioe) {
                // No callback is sent when the attempt was interrupted during I/O. A timeout
                // (SocketTimeoutException) is one too, and is reported as a network error.
                Logger.logError("(*) Register device: interrupted");
                if(!Thread.currentThread().isInterrupted()) pushNotificationsEvents.OnHoustonRegistrationFinished("", "NETWORK_ERROR", iioe.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
                String desc = ex.getMessage();
                Logger.logError("(*) Register device: Unexpected Exception: " + desc);
                // Covers IOExceptions from authentication, such as a failed connection.
                if(!Thread.currentThread().isInterrupted()) pushNotificationsEvents.OnHoustonRegistrationFinished("","SDK_ERROR", desc );
            }
        });

        // Each call starts a fresh thread, so the callback runs on that background thread rather
        // than on the caller's.
        thread.start();
    }

    /**
     * For example, setTimeout(5) gives 5000.
     */
    public static int getTimeoutMs(){
        return requestTimeout * 1000;
    }
}
