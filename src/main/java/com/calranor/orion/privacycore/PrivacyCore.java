/*
 * Connects the host app, or native code when no listener is given, to privacy rules and age
 * checks. Initialize works out the user's region from a mock value, a stored value or a geo-IP
 * request with SIM and device fallbacks, then loads rules from bundled defaults, a stored copy or
 * the server, parses them and reports OnInitialized. After that, the getters read the parsed
 * rules, a lazily built LegalRulesResolver and a persistent KeyValueStore that keeps age, region,
 * checkbox and flow state across runs. Age checks chain a Play age-access request, a Play
 * age-signals request and cached Houston privacy rules before they report an outcome bit mask. The
 * account register, delete and cancel calls post payloads built by EncryptionHelper and pass each
 * server reply unchanged to PrivacyCoreEvents.
 */
package com.calranor.orion.privacycore;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.calranor.orion.privacycore.data.DefaultRulesProvider;
import com.calranor.orion.privacycore.data.HoustonPrivacyRules;
import com.calranor.orion.privacycore.data.PrivacyRules;
import com.calranor.orion.privacycore.houston.EncryptionHelper;
import com.calranor.orion.privacycore.houston.HoustonPrivacyRulesEvents;
import com.calranor.orion.privacycore.internal.annotations.PlayAutomaticIntegrityProtection;
import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.orion.privacycore.network.NetworkRequest;
import com.calranor.orion.privacycore.network.NetworkRequestEvents;
import com.calranor.orion.privacycore.network.ServerUrls;
import com.calranor.orion.privacycore.playagesignals.PlayAgeAccessEvents;
import com.calranor.orion.privacycore.playagesignals.PlayAgeSignalsEvents;
import com.calranor.orion.privacycore.playagesignals.PlayAgeSignalsFacade;
import com.calranor.orion.privacycore.playagesignals.PlayAgeSignalsTestData;
import com.calranor.orion.privacycore.privacy.GoogleAdvertising;
import com.calranor.orion.privacycore.rules.LegalRulesResolver;
import com.calranor.orion.privacycore.rules.PrivacyRulesParser;
import com.calranor.orion.privacycore.storage.KeyValueStore;
import com.google.android.play.agesignals.model.AgeRangeSource;
import com.google.android.play.agesignals.model.AgeSignalsStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The configuration fields stay unset until Initialize runs. The rules stay null until a non-empty
 * rules string is parsed, and the resolver stays null until a resolver-backed getter is first
 * called.
 */
public class PrivacyCore {

    /**
     * GetResolver builds this from the rules, regulation and age at that moment. SetUserAge clears
     * it so that a new age takes effect; nothing else here rebuilds it.
     */
    private LegalRulesResolver resolver;

    /**
     * Null until OnRulesReceived parses a non-empty string. GetAppTrackingTransparencyTrigger,
     * GetAnalyticsRules and GetMarketingRules read it without a null check, so they need rules to
     * be loaded first.
     */
    private PrivacyRules rules;

    private final Activity mainActivity;
    /**
     * Holds UserLocation, ShouldUseAgeRange, PrivacyRules, HoustonPrivacyRules, UserAge, the
     * checkbox statuses, LegalRulesVersion and PrivacyFlowCompleted. Each group of writes in this
     * class ends with Save.
     */
    private final KeyValueStore keyValueStore;
    /**
     * Receives every asynchronous result. When the caller passes null, results go to the native
     * static methods instead.
     */
    private final PrivacyCoreEvents privacyCoreEvents;

    /**
     * Initialize sets this and supplies a default when the input is empty. Together with key it
     * forms the server rules query.
     */
    private String product;
    /**
     * Also selects which bundled default rules DefaultRulesProvider returns, both in offline mode
     * and when the server request fails.
     */
    private String key;
    /**
     * Used for the geo-IP, rules and Houston requests. The consent and account requests use their
     * own fixed 10 seconds.
     */
    private int timeoutInSeconds;
    /**
     * Base URL for the rules request. When Initialize gets an empty value it falls back to
     * ServerUrls.KeyValue.
     */
    private String customServerUrl;
    private boolean offlineMode;
    /**
     * When non-empty, this replaces the stored region in GetUserRegion and skips the geo-IP lookup
     * entirely. It is stored as given, so it may be null.
     */
    private String mockLocation;

    /**
     * The store is loaded here, so stored region, rules and flags can be read even before
     * Initialize. enableLogs sets a static flag that every instance shares.
     */
    public PrivacyCore(
            Activity mainActivity,
            PrivacyCoreEvents privacyCoreEvents,
            boolean enableLogs
    ) {
        this.mainActivity = mainActivity;
        this.privacyCoreEvents = privacyCoreEvents != null ? privacyCoreEvents : this.createPrivacyCoreEventsForNative();
        Logger.EnableDebug = enableLogs;

        this.keyValueStore = new KeyValueStore(mainActivity, "PrivacyManager");
        this.keyValueStore.Load();
    }

    /**
     * Implemented in native code. These serve as the event sink when the constructor receives no
     * PrivacyCoreEvents.
     */
    @PlayAutomaticIntegrityProtection
    public static native void OnNativeInitialized(String userRegion, String error);

    /**
     * Its parameters mirror PrivacyCoreEvents.OnUserAgeRangeReceived in the same order, because
     * the native adapter forwards them unchanged.
     */
    @PlayAutomaticIntegrityProtection
    public static native void OnNativeUserAgeRangeReceived(
            int ageRangeOutcomeStatus,
            boolean ageRangeStatus,
            int ageFrom,
            int ageTo,
            String cause,
            int originalPlayAgeStatus,
            int ageRangeSource,
            int playAgeErrorCode
    );

    @PlayAutomaticIntegrityProtection
    public static native void OnNativeDeleteAccountRequested(String body, int statusCode);

    @PlayAutomaticIntegrityProtection
    public static native void OnNativeDeleteAccountCancelled(String body, int statusCode);

    @PlayAutomaticIntegrityProtection
    public static native void OnNativeAccountRegistered(String body, int statusCode);

    @PlayAutomaticIntegrityProtection
    public static native void OnNativeHoustonPrivacyRulesReceived(String body, int statusCode);

    /**
     * Each callback forwards one-to-one to the matching native static method, with argument order
     * kept.
     */
    private PrivacyCoreEvents createPrivacyCoreEventsForNative() {
        return new PrivacyCoreEvents() {
            @Override
            public void OnInitialized(String userRegion, String error) {
                PrivacyCore.OnNativeInitialized(userRegion, error);
            }

            @Override
            public void OnUserAgeRangeReceived(int ageRangeOutcomeStatus, boolean ageRangeStatus, int ageFrom, int ageTo, String cause, int originalPlayAgeStatus, int ageRangeSource, int playAgeErrorCode) {
                PrivacyCore.OnNativeUserAgeRangeReceived(ageRangeOutcomeStatus, ageRangeStatus, ageFrom, ageTo, cause, originalPlayAgeStatus, ageRangeSource, playAgeErrorCode);
            }

            @Override
            public void OnDeleteAccountRequested(String body, int statusCode) {
                PrivacyCore.OnNativeDeleteAccountRequested(body, statusCode);
            }

            @Override
            public void OnDeleteAccountCancelled(String body, int statusCode) {
                PrivacyCore.OnNativeDeleteAccountCancelled(body, statusCode);
            }

            @Override
            public void OnAccountRegistered(String body, int statusCode) {
                PrivacyCore.OnNativeAccountRegistered(body, statusCode);
            }

            @Override
            public void OnHoustonPrivacyRulesReceived(String body, int statusCode) {
                PrivacyCore.OnNativeHoustonPrivacyRulesReceived(body, statusCode);
            }
        };
    }

    /**
     * Holds the value stored by the last geo-IP lookup. It is false until that lookup has run, and
     * also false when the response lacked the age-gate header.
     */
    @PlayAutomaticIntegrityProtection
    public boolean ShouldUseAgeRange() {
        return keyValueStore.GetBoolean("ShouldUseAgeRange", false);
    }

    /**
     * Play age access is requested first. Only SHARED goes on to request an age range; every other
     * outcome reports a fixed status with ages -1. The debug values only feed
     * PlayAgeSignalsTestData. The original status reported back comes from Play's callback, not
     * from the originalPlayAgeStatus argument.
     */
    @PlayAutomaticIntegrityProtection
    public void GetUserAgeRangeStatus(int minUserAgeDefinedInProjectSettings, int debug_ageFrom, int debug_ageTo, int debug_ageSource, int originalPlayAgeStatus) {
        PlayAgeSignalsTestData playAgeSignalsTestData = new PlayAgeSignalsTestData(debug_ageFrom, debug_ageTo, debug_ageSource, originalPlayAgeStatus);
        // RequestAgeRange reuses this same facade instance for the second request.
        PlayAgeSignalsFacade playAgeSignals = new PlayAgeSignalsFacade(this.mainActivity, playAgeSignalsTestData);

        playAgeSignals.RequestPlayAgeAccess(new PlayAgeAccessEvents() {
            @Override
            public void OnPlayAgeAccessReceived(int status) {
                switch (status) {
                    case AgeSignalsStatus.SHARED:
                        Logger.logInfo("OnPlayAgeAccessReceived: AgeSignalsStatus.SHARED");
                        RequestAgeRange(playAgeSignals, minUserAgeDefinedInProjectSettings, status);
                        break;

                    case AgeSignalsStatus.NOT_SHARED:
                        Logger.logInfo("OnPlayAgeAccessReceived: AgeSignalsStatus.NOT_SHARED");
                        // Goes through the two-argument overload, so the error code is 0 and
                        // priority is the inverse of ShouldUseAgeRange.
                        OnPlayAgeFailed(65, status);// 0b01000001
                        break;

                    case AgeSignalsStatus.VERIFICATION_REQUIRED:
                        Logger.logInfo("OnPlayAgeAccessReceived: AgeSignalsStatus.VERIFICATION_REQUIRED");
                        // Priority is forced to false whatever ShouldUseAgeRange holds, unlike the
                        // other access outcomes.
                        OnPlayAgeFailed(32, status, 0, false);// 0b00100000
                        break;

                    case AgeSignalsStatus.UNSPECIFIED:
                        Logger.logInfo("OnPlayAgeAccessReceived: AgeSignalsStatus.UNSPECIFIED"); //128 // 0b10000000
                        OnPlayAgeFailed(128, status);
                        break;

                    default:
                        Logger.logInfo("OnPlayAgeAccessReceived: NULL"); //128 // 0b10000000
                        // An unrecognised status is reported as original status -1, not as its raw
                        // value.
                        OnPlayAgeFailed(128, -1);
                        break;
                }
            }

            @Override
            public void OnPlayAgeAccessFailed(int playAgeErrorCode) {
                // Carries Play's error code with original status -1. Priority again comes from
                // !ShouldUseAgeRange().
                OnPlayAgeFailed(128, -1, playAgeErrorCode);//128 //0b10000000
            }
        });
    }

    /**
     * The age-source switch only logs. The range is judged only after Houston privacy rules are
     * available, because the outcome needs their age of majority. On success priority is always
     * true, and the installId travels in the cause slot.
     */
    private void RequestAgeRange(PlayAgeSignalsFacade playAgeSignals, int minUserAgeDefinedInProjectSettings, int originalPlayAgeStatus) {
        playAgeSignals.RequestPlayAgeSignals(new PlayAgeSignalsEvents() {
            @Override
            public void OnPlayAgeSignalsReceived(int from, int to, String installId, int ageSource) {
                switch (ageSource) {
                    case AgeRangeSource.UNSPECIFIED:
                        Logger.logInfo("OnPlayAgeSignalsReceived: AgeRangeSource.UNSPECIFIED");
                        break;
                    case AgeRangeSource.TIER_A:
                        Logger.logInfo("OnPlayAgeSignalsReceived: AgeRangeSource.TIER_A");
                        break;
                    case AgeRangeSource.TIER_B:
                        Logger.logInfo("OnPlayAgeSignalsReceived: AgeRangeSource.TIER_B");
                        break;
                    case AgeRangeSource.TIER_C:
                        Logger.logInfo("OnPlayAgeSignalsReceived: AgeRangeSource.TIER_C");
                        break;
                    case AgeRangeSource.TIER_D:
                        Logger.logInfo("OnPlayAgeSignalsReceived: AgeRangeSource.TIER_D");
                        break;
                    default:
                        Logger.logInfo("OnPlayAgeSignalsReceived: NULL");
                        break;
                }

                // Served from the stored Houston rules when present, otherwise fetched. The
                // callback runs in both cases, including after a failed request.
                RequestHoustonPrivacyRules(new HoustonPrivacyRulesEvents() {
                    @Override
                    public void HoustonPrivacyRulesReceived(HoustonPrivacyRules houstonPrivacyRules) {

                        // Example: project minimum 16, range 13 to 15 and majority 18 give 2 + 8 =
                        // 10.
                        int ageRangeStatus = GetAgeRangeOutcomeStatus(minUserAgeDefinedInProjectSettings, from, to, houstonPrivacyRules.GetAgeMajority());
                        privacyCoreEvents.OnUserAgeRangeReceived(ageRangeStatus, true, from, to, installId, originalPlayAgeStatus, ageSource, 0);
                    }
                });
            }

            @Override
            public void OnPlayAgeSignalsFailed(int playAgeErrorCode) {
                // Unlike the access failures, this keeps the real Play status and forces priority
                // to false.
                OnPlayAgeFailed(128, originalPlayAgeStatus, playAgeErrorCode, false);//128 //0b10000000
            }
        });
    }

    /**
     * Fills in error code 0.
     */
    private void OnPlayAgeFailed(int ageRangeStatus, int originalPlayAgeStatus) {
        OnPlayAgeFailed(ageRangeStatus, originalPlayAgeStatus, 0);
    }

    /**
     * The reported priority depends on the geo-IP flag: it is true when first-party age gating was
     * not requested.
     */
    private void OnPlayAgeFailed(int ageRangeStatus, int originalPlayAgeStatus, int playAgeErrorCode) {
        OnPlayAgeFailed(ageRangeStatus, originalPlayAgeStatus, playAgeErrorCode, !ShouldUseAgeRange());
    }

    /**
     * Every failure reports ages -1, an empty cause and age source -1, so listeners can tell it
     * apart from a real range.
     */
    private void OnPlayAgeFailed(int ageRangeStatus, int originalPlayAgeStatus, int playAgeErrorCode, boolean priority) {
        privacyCoreEvents.OnUserAgeRangeReceived(ageRangeStatus, priority, -1, -1, "", originalPlayAgeStatus, -1, playAgeErrorCode);
    }

    /**
     * Builds a bit mask in which each bit is added at most once, so += acts like OR. An unknown
     * range returns 16 alone, the same value as a known range at or above majority that trips no
     * other bit. Example: minimum 16, range 18 to 20, majority 18 give 16; a range of -1 to 10
     * with majority 18 gives 4 + 8 = 12.
     */
    private int GetAgeRangeOutcomeStatus(int minUserAgeDefinedInProjectSettings, int ageFrom, int ageTo, int majorityAge) {
        if (ageFrom == -1 && ageTo == -1) {
            return 1 << 4; //0b00010000
        }
        int status = 0;
        // An upper bound below 13 adds 4. A value of -1 means unknown and is skipped.
        if (ageTo > -1 && ageTo < 13) {
            status += 1 << 2; //0b00000100
        }
        // A lower bound below the project minimum adds 2. With minimum 16 and from 13 this bit is
        // set.
        if (ageFrom > -1 && ageFrom < minUserAgeDefinedInProjectSettings) {
            status += 1 << 1; // 0b00000010
        }
        // Exactly one of 16 and 8 is always added. A from of -1 counts as below any positive
        // majority age.
        if (ageFrom >= majorityAge) {
            status += 1 << 4; // 0b00010000 (at or above majority age)
        } else {
            status += 1 << 3; // 0b00001000
        }
        return status;
    }

    /**
     * Returns true only for HTTP 200 with a non-empty JSON body whose status field equals OK in
     * any case. A parse failure is logged and gives false.
     */
    private boolean parseCanUserPlay(int statusCode, String responseBody) {
        boolean canPlay = false;
        if (statusCode == 200 && responseBody != null && !responseBody.isEmpty()) {
            try {
                JSONObject json = new JSONObject(responseBody);
                String status = json.optString("status", "");
                canPlay = "OK".equalsIgnoreCase(status);
            } catch (Exception ignored) {
                Logger.logError("RequestConsentCheck parse error: " + ignored.getMessage());
            }
        }
        return canPlay;
    }

    /**
     * An empty or null installId falls back to the stored GoogleInstallId, or to an empty string.
     * The configured timeout is not used here, and onResponse receives the reply directly.
     */
    private void RequestConsentCheck(String installId, NetworkRequestEvents onResponse) {

        Logger.logInfo("RequestConsentCheck called");

        if (installId == null || installId.isEmpty()) {
            installId = keyValueStore.GetString("GoogleInstallId", "");
        }

        try {
            JSONObject root = new JSONObject();
            root.put("installId", installId);
            int timeoutInSeconds = 10;

            String requestBody = root.toString();
            Logger.logInfo("RequestConsentCheck payload = " + requestBody);

            NetworkRequest.ExecuteRequest(
                    ServerUrls.Consent + "/consent/check/google",
                    "POST",
                    onResponse,
                    new String[]{ "Content-Type", "application/json", "User-Agent", "com.calranor.orion" },
                    timeoutInSeconds,
                    requestBody
            );

        } catch (Exception exception) {
            // JSON or request setup failures are rethrown unchecked to the caller.
            throw new RuntimeException(exception);
        }
    }

    /**
     * A non-empty mock location wins. Otherwise this returns the stored region, or an empty string
     * before any lookup has stored one.
     */
    @PlayAutomaticIntegrityProtection
    public String GetUserRegion() {
        if (this.mockLocation != null && !this.mockLocation.isEmpty()) {
            return this.mockLocation;
        }
        return keyValueStore.GetString("UserLocation", "");
    }

    /**
     * Stores the configuration, using defaults for empty or non-positive input, then starts the
     * region-then-rules chain that ends in OnInitialized. Example: a timeout of 0 becomes 10, and
     * an empty key becomes privacy-v2.
     */
    @PlayAutomaticIntegrityProtection
    public void Initialize(String product, String key, int timeoutInSeconds, String customServerUrl, String offlineModeLocation, boolean offlineMode) {

        Logger.logInfo("Initialize: product=" + product + " key=" + key + " timeoutInSeconds=" + timeoutInSeconds + " customServerUrl=" + customServerUrl + " mockLocation=" + offlineModeLocation + " offlineMode=" + offlineMode);

        this.product = (product != null && !product.isEmpty()) ? product : "com.calranor";
        this.key = (key != null && !key.isEmpty()) ? key : "privacy-v2";
        this.timeoutInSeconds = (timeoutInSeconds > 0) ? timeoutInSeconds : 10;
        this.customServerUrl = (customServerUrl != null && !customServerUrl.isEmpty()) ? customServerUrl : ServerUrls.KeyValue;
        this.mockLocation = offlineModeLocation;
        this.offlineMode = offlineMode;

        // With a mock or stored region, and either offline mode or stored rules, the whole chain
        // runs synchronously. OnInitialized can then fire before Initialize returns.
        this.GetLocation();
    }

    /**
     * The network lookup runs only when there is no mock location and no stored region. A region
     * is therefore fetched once and reused, and ShouldUseAgeRange is written only by that lookup.
     */
    private void GetLocation() {
        if (this.mockLocation != null && !this.mockLocation.isEmpty()) {
            this.OnLocationReceived();
        } else if (!keyValueStore.GetString("UserLocation", "").isEmpty()) {
            this.OnLocationReceived();
        } else {
            String url = ServerUrls.GeoIp;

            NetworkRequestEvents responseReceived = new NetworkRequestEvents() {
                @Override
                public void OnResponseReceived(long requestId, long memoryAddress, int statusCode, String response, String[] headers) {

                    String region = "";
                    boolean shouldUseAgeRange = false;

                    if (statusCode == 200) {

                        // headers come as name/value pairs
                        for (int i = 0; i + 1 < headers.length; i++) {

                            if (headers[i].equalsIgnoreCase("ubisoft-zone")) {
                                region = headers[i + 1];
                            } else if (headers[i].equalsIgnoreCase("use-1stparty-agegate")) {
                                shouldUseAgeRange = headers[i + 1].equalsIgnoreCase("1");
                            }

                            i++;
                        }
                    }

                    // On a non-200 reply or a missing zone header, the region falls back to the
                    // SIM country, then the device country, then XX. The SIM code comes back
                    // lowercase; GetUserRegulation uppercases it later.
                    if (region.isEmpty()) {
                        region = GetSimLocale();
                    }
                    if (region.isEmpty()) {
                        region = GetDeviceLocale();
                    }
                    if (region.isEmpty()) {
                        region = "XX";
                    }

                    // Saved even after a failed request. Since the region is never empty here,
                    // later starts skip the lookup.
                    keyValueStore.SetString("UserLocation", region);
                    keyValueStore.SetBoolean("ShouldUseAgeRange", shouldUseAgeRange);
                    keyValueStore.Save();
                    OnLocationReceived();
                }
            };

            NetworkRequest.ExecuteRequest(url, "GET", responseReceived, new String[]{}, this.timeoutInSeconds, null);
        }
    }

    private void OnLocationReceived() {
        this.GetRules();
    }

    /**
     * Offline mode always uses the bundled defaults for the key. Otherwise a stored copy is
     * preferred, so rules fetched once are reused on later starts and are not refreshed by this
     * method.
     */
    private void GetRules() {
        if (this.offlineMode) {
            String jsonRules = DefaultRulesProvider.GetRules(this.mainActivity.getApplicationContext(), this.key);
            this.OnRulesReceived(jsonRules, "");
        } else {
            // get rules from keyvalue
            String rulesSavedOnDevice = keyValueStore.GetString("PrivacyRules", "");
            if (!rulesSavedOnDevice.isEmpty()) {
                // if rules saved on the device then use them
                this.OnRulesReceived(rulesSavedOnDevice, "");
            } else {
                // if rules were never saved on the device get them from server
                String url = this.customServerUrl + "/public/get?product=" + this.product + "&key=" + this.key;
                Logger.logInfo("PrivacyRuleUrl: " + url);

                NetworkRequestEvents responseReceived = new NetworkRequestEvents() {
                    @Override
                    public void OnResponseReceived(long requestId, long memoryAddress, int statusCode, String response, String[] headers) {
                        Logger.logInfo("GetRules: " + response);
                        if (statusCode == 200) {
                            if (!response.isEmpty()) {
                                keyValueStore.SetString("PrivacyRules", response);
                                keyValueStore.Save();
                            }
                            // A 200 with an empty body is passed on but not stored.
                            // OnRulesReceived then leaves rules unchanged, and the next start
                            // requests again.
                            OnRulesReceived(response, "");
                        } else {
                            // On any other status the bundled defaults are used, and the response
                            // body becomes the error text passed to OnInitialized.
                            String savedRulesJson = DefaultRulesProvider.GetRules(mainActivity.getApplicationContext(), key);
                            OnRulesReceived(savedRulesJson, response);
                        }
                    }
                };

                NetworkRequest.ExecuteRequest(url, "GET", responseReceived, new String[]{}, this.timeoutInSeconds, null);
            }
        }
    }

    /**
     * Null or empty rules leave the previous parse in place. OnInitialized fires either way, with
     * an empty error string on success.
     */
    private void OnRulesReceived(String rules, String errorMessage) {
        Logger.logInfo("OnRulesReceived: " + rules + " Error: " + errorMessage);
        if (rules != null && !rules.isEmpty()) {
            PrivacyRulesParser rulesParser = new PrivacyRulesParser(rules);
            this.rules = rulesParser.ParsePrivacyRules();
        }

        String userRegion = GetUserRegion();
        privacyCoreEvents.OnInitialized(userRegion, errorMessage);
    }

    /**
     * API 24 and later read the first configured locale; older versions read the single locale
     * field. The country may be empty, which lets the caller fall through to XX.
     */
    private String GetDeviceLocale() {
        String locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = this.mainActivity.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            locale = this.mainActivity.getResources().getConfiguration().locale.getCountry();
        }
        return locale;
    }

    /**
     * Returns the SIM's ISO country code, which is empty when no SIM country is available.
     */
    private String GetSimLocale() {
        TelephonyManager telephonyManager = (TelephonyManager) this.mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimCountryIso();
    }

    /**
     * Besides the age, this records the current time in milliseconds as the registration date and
     * clears UserPassedConsentAge. All three are saved together.
     */
    @PlayAutomaticIntegrityProtection
    public void SetUserAge(int age) {
        keyValueStore.SetInt("UserAge", age);

        // date when the user age was set
        long now = System.currentTimeMillis();
        keyValueStore.SetLong("UserRegistrationDate", now);
        keyValueStore.SetBoolean("UserPassedConsentAge", false);
        keyValueStore.Save();

        // reset resolver when user changes age so rules are calculated once again on next call
        resolver = null;
    }

    /**
     * Captures the regulation and age when it is created. A later change of rules or region does
     * not reach an existing resolver until SetUserAge clears it.
     */
    private LegalRulesResolver GetResolver() {
        if (this.resolver == null) {
            String regulation = GetUserRegulation();
            int age = GetUserAge();

            this.resolver = new LegalRulesResolver(this.rules, regulation, age);
        }
        return this.resolver;
    }

    /**
     * Tries language-territory, then language alone, then en, and stops at the first non-empty
     * result. Example: fr with CA tries fr-ca, then fr, then en. Returns an empty string when
     * nothing matches.
     */
    @PlayAutomaticIntegrityProtection
    public String GetTranslation(String language, String territory, String translationKey) {

        String translation = "";

        if (territory != null && !territory.isEmpty()) {
            String locale = language + "-" + territory;
            translation = GetTranslation(locale, translationKey);
        }

        if (translation.isEmpty()) {
            translation = GetTranslation(language, translationKey);
        }

        if (translation.isEmpty()) {
            translation = GetTranslation("en", translationKey);
        }

        return translation;
    }

    private String GetTranslation(String language, String translationKey) {
        // The whole key is lowercased, so only lowercase keys in Translations can match; fr-CA
        // becomes fr-ca.
        language = language.toLowerCase();

        Logger.logInfo("GetTranslation.languageKey: " + language + " translationKey: " + translationKey);

        String translation = "";

        // Missing rules, language or key all yield the empty string, and the public overload then
        // falls back to the next locale.
        if (this.rules != null) {
            if (this.rules.Translations.containsKey(language)) {

                Map<String, String> translations = this.rules.Translations.get(language);
                if (translations != null && translations.containsKey(translationKey)) {
                    translation = translations.get(translationKey);
                    Logger.logInfo("GetTranslation.translation: " + translation);
                }
            }
        }

        return translation;
    }

    @PlayAutomaticIntegrityProtection
    public String GetDeviceLanguage() {
        // Example: a default locale of en gives EN.
        return Locale.getDefault().getLanguage().toUpperCase();
    }

    @PlayAutomaticIntegrityProtection
    public String GetUserRegulation() {
        // Uppercasing lets a lowercase SIM code such as fr match a Territories key such as FR.
        String region = GetUserRegion().toUpperCase();

        // WW covers an empty region, missing rules and any region not listed in Territories.
        String regulation = "WW";
        if (this.rules != null && this.rules.Territories.containsKey(region)) {
            regulation = this.rules.Territories.get(region);
        }

        return regulation;
    }

    @PlayAutomaticIntegrityProtection
    public int GetAgeTo() {
        return GetResolver().getAgeTo();
    }

    @PlayAutomaticIntegrityProtection
    public int GetAgeFrom() {
        return GetResolver().getAgeFrom();
    }

    /**
     * Defaults to 0 when no age was stored, while GetAgeGateCompleted uses -1 for the same case.
     */
    @PlayAutomaticIntegrityProtection
    public int GetUserAge() {
        return keyValueStore.GetInt("UserAge", 0);
    }

    @PlayAutomaticIntegrityProtection
    public boolean GetAgeGateCompleted() {
        // przejscie przez age gate
        int age = keyValueStore.GetInt("UserAge", -1);
        // Only a positive stored age counts as completed, so SetUserAge(0) leaves the gate
        // incomplete.
        return age > 0;
    }

    /**
     * Returns an empty string when rules are missing or the name is not among LegalUrls.
     */
    @PlayAutomaticIntegrityProtection
    public String GetLegalUrl(String legalUrlName) {

        Logger.logInfo("GetLegalUrl.legalUrlName: " + legalUrlName);

        String legalUrl = "";

        if (this.rules != null && this.rules.LegalUrls.containsKey(legalUrlName)) {
            legalUrl = this.rules.LegalUrls.get(legalUrlName);
        }

        return legalUrl;
    }

    @PlayAutomaticIntegrityProtection
    public boolean GetIsChangeAllowed() {
        return GetResolver().getIsChangeAllowed();
    }

    @PlayAutomaticIntegrityProtection
    public boolean GetPrivacyFlowCompleted() {
        return keyValueStore.GetBoolean("PrivacyFlowCompleted", false);
    }

    @PlayAutomaticIntegrityProtection
    public void SetPrivacyFlowCompleted(boolean isCompleted) {
        // Stores the higher version. Example: stored 3 with loaded rules at 5 saves 5; stored 5
        // with loaded 3 keeps 5; with no rules loaded, the stored value or -1 is kept.
        if (isCompleted) {
            // save the higher of the version stored in keyValueStore and the current rules version (if loaded)
            int rulesSavedOnDeviceVersion = keyValueStore.GetInt("LegalRulesVersion", -1);
            int rulesVersionToSave = this.rules != null ? this.rules.Version : -1;
            rulesVersionToSave = Math.max(rulesVersionToSave, rulesSavedOnDeviceVersion);

            keyValueStore.SetInt("LegalRulesVersion", rulesVersionToSave);
        } else {
            // Reset runs before the false flag is written, so PrivacyFlowCompleted survives the
            // reset and is saved as false.
            keyValueStore.Reset();
        }
        keyValueStore.SetBoolean("PrivacyFlowCompleted", isCompleted);
        keyValueStore.Save();
    }

    @PlayAutomaticIntegrityProtection
    public boolean GetIsConsent() {
        return GetResolver().getIsConsent();
    }

    @PlayAutomaticIntegrityProtection
    public int GetCheckboxStatus(int checkboxType) {
        // Type 0 maps to marketing, and any other value maps to analytics. A checkbox that was
        // never set reads -1.
        String key = (checkboxType == 0) ? "CheckboxStatus_MarketingTracking" : "CheckboxStatus_AnalyticsTracking";
        return keyValueStore.GetInt(key, -1);
    }

    @PlayAutomaticIntegrityProtection
    public void SetCheckboxStatus(int checkboxType, int status) {
        // Uses the same type mapping as GetCheckboxStatus. The value is saved immediately.
        String key = (checkboxType == 0) ? "CheckboxStatus_MarketingTracking" : "CheckboxStatus_AnalyticsTracking";
        keyValueStore.SetInt(key, status);
        keyValueStore.Save();
    }

    @PlayAutomaticIntegrityProtection
    public int GetAppTrackingTransparencyTrigger() {
        // Reads the loaded rules directly, so the rules must be loaded before this call.
        return this.rules.ATTTrigger;
    }

    @PlayAutomaticIntegrityProtection
    public String[] GetFeaturesAllowed() {
        ArrayList<String> features = GetResolver().getFeaturesAllowed();
        // Copies the resolver's list into a new array.
        return features.toArray(new String[0]);
    }

    @PlayAutomaticIntegrityProtection
    public boolean GetIsAnalyticsAllowed() {
        return GetResolver().getIsAnalyticsAllowed();
    }

    @PlayAutomaticIntegrityProtection
    public boolean GetIsMarketingAllowed() {
        return GetResolver().getIsMarketingAllowed();
    }

    @PlayAutomaticIntegrityProtection
    public String[] GetAnalyticsRules() {

        // Copied first so that retainAll leaves the rules' own list untouched.
        List<String> analyticsCheckboxes = new ArrayList<>(this.rules.AnalyticsCheckboxes);
        ArrayList<String> features = GetResolver().getFeaturesAllowed();
        // Keeps the rules' order. Example: checkboxes [a, b, c] with allowed features [c, a] give
        // [a, c].
        analyticsCheckboxes.retainAll(features);
        return analyticsCheckboxes.toArray(new String[0]);
    }

    @PlayAutomaticIntegrityProtection
    public String[] GetMarketingRules() {

        // Same intersection as GetAnalyticsRules, using the marketing checkbox list.
        List<String> marketingCheckboxes = new ArrayList<>(this.rules.MarketingCheckboxes);
        ArrayList<String> features = GetResolver().getFeaturesAllowed();
        marketingCheckboxes.retainAll(features);
        return marketingCheckboxes.toArray(new String[0]);
    }

    /**
     * A stored copy is reported with status 200 without any request, and the query arguments are
     * ignored in that case. Otherwise only non-empty arguments are appended. The private overload
     * below shares the same stored copy.
     */
    @PlayAutomaticIntegrityProtection
    public void RequestHoustonPrivacyRules(String countryCode, String regionCode, String offlineDataVer, String offlineDataRevision) {

        String houstonPrivacyRules = keyValueStore.GetString("HoustonPrivacyRules", "");
        if (!houstonPrivacyRules.isEmpty()) {
            this.privacyCoreEvents.OnHoustonPrivacyRulesReceived(houstonPrivacyRules, 200);
        } else {
            String houstonPrivacyRulesUrlString = ServerUrls.PrivacyRules;

            Uri.Builder uriBuilder = Uri.parse(houstonPrivacyRulesUrlString).buildUpon();

            if (countryCode != null && !countryCode.isEmpty()) {
                uriBuilder.appendQueryParameter("countryCode", countryCode);
            }
            if (regionCode != null && !regionCode.isEmpty()) {
                uriBuilder.appendQueryParameter("regionCode", regionCode);
            }
            if (offlineDataVer != null && !offlineDataVer.isEmpty()) {
                uriBuilder.appendQueryParameter("version", offlineDataVer);
            }
            if (offlineDataRevision != null && !offlineDataRevision.isEmpty()) {
                uriBuilder.appendQueryParameter("tag", offlineDataRevision);
            }

            String uriWithParams = uriBuilder.build().toString();
            Logger.logInfo("HoustonPrivacyRulesUrl: " + uriWithParams);

            NetworkRequestEvents responseReceived = new NetworkRequestEvents() {
                @Override
                public void OnResponseReceived(long requestId, long memoryAddress, int statusCode, String response, String[] headers) {
                    Logger.logInfo("RequestHoustonPrivacyRules: " + response);

                    // Only a 200 with a non-empty body is stored. Other replies are still reported
                    // with their real status but are fetched again next time.
                    if (statusCode == 200) {
                        if (!response.isEmpty()) {
                            keyValueStore.SetString("HoustonPrivacyRules", response);
                            keyValueStore.Save();
                        }
                    }

                    privacyCoreEvents.OnHoustonPrivacyRulesReceived(response, statusCode);
                }
            };

            NetworkRequest.ExecuteRequest(uriWithParams, "GET", responseReceived, new String[]{}, this.timeoutInSeconds, null);
        }
    }

    /**
     * The reply is forwarded unchanged with its status code. There is no retry or parsing, and a
     * fixed 10-second timeout applies.
     */
    @PlayAutomaticIntegrityProtection
    public void RequestRegisterAccount(int gameId, String houstonKey, String appId, String dnaId) {
        Logger.logInfo("RequestRegisterAccount called");

        try {
            NetworkRequestEvents onResponse = new NetworkRequestEvents() {
                @Override
                public void OnResponseReceived(long requestId, long memoryAddress, int statusCode, String responseBody, String[] headers) {

                    Logger.logInfo("RequestRegisterAccount OnResponseReceived = " + responseBody);

                    PrivacyCore.this.privacyCoreEvents.OnAccountRegistered(responseBody, statusCode);
                }
            };

            // The time in seconds goes into the payload and, formatted as an RFC 7231 date, into
            // the date header, so both carry the same moment.
            long timestamp = System.currentTimeMillis() / 1000;
            String date = EncryptionHelper.ConvertToRfc7231(timestamp);
            Logger.logInfo("RequestRegisterAccount rfcDateTime = " + date);
            int timeoutInSeconds = 10;

            String payload = EncryptionHelper.CreateHoustonRegisterAccountRequestPayload(gameId, houstonKey, timestamp, appId, dnaId);
            Logger.logInfo("RequestRegisterAccount payload = " + payload);

            NetworkRequest.ExecuteRequest(
                    ServerUrls.UserPrivacy + "/register",
                    "POST",
                    onResponse,
                    new String[]{ "Content-Type", "application/json", "User-Agent", "com.calranor.orion", "date", date },
                    timeoutInSeconds,
                    payload
            );

        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * The try covers only starting the advertising ID lookup. The delete request itself is built
     * and sent later, inside the callback.
     */
    @PlayAutomaticIntegrityProtection
    public void RequestDeleteAccount(int gameId, String houstonKey, String biAppId, String biIdType, String biId, boolean biIsTest, String gameSdkId, HashMap<String, String> notifyConsents, String helpshiftId) {
        Logger.logInfo("RequestDeleteAccount called");
        try {
            // The advertising ID lookup delivers its result by callback, and the delete request is
            // sent from there. The ID is passed only when limitAdTracking is false; otherwise null is
            // passed.
            GoogleAdvertising.GetAdvertisingId(mainActivity.getApplicationContext(), (advertisingId, limitAdTracking) -> {
                RequestDeleteAccountInternal(gameId, houstonKey, biAppId, biIdType, biId, biIsTest, gameSdkId, notifyConsents, helpshiftId, limitAdTracking ? null : advertisingId);
            });

        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Takes the same path as the register request: the timestamp appears in both the payload and
     * the date header, and the reply is forwarded to OnDeleteAccountRequested. advertisingId may
     * be null.
     */
    private void RequestDeleteAccountInternal(int gameId, String houstonKey, String biAppId, String biIdType, String biId, boolean biIsTest, String gameSdkId, HashMap<String, String> notifyConsents, String helpshiftId, String advertisingId) {
        Logger.logInfo("RequestDeleteAccount called");
        try {
            NetworkRequestEvents onResponse = new NetworkRequestEvents() {
                @Override
                public void OnResponseReceived(long requestId, long memoryAddress, int statusCode, String responseBody, String[] headers) {

                    Logger.logInfo("RequestDeleteAccount OnResponseReceived = " + responseBody);

                    PrivacyCore.this.privacyCoreEvents.OnDeleteAccountRequested(responseBody, statusCode);
                }
            };

            long timestamp = System.currentTimeMillis() / 1000;
            String date = EncryptionHelper.ConvertToRfc7231(timestamp);
            Logger.logInfo("RequestDeleteAccount rfcDateTime = " + date);
            int timeoutInSeconds = 10;
            // consents flattened into key/value pairs
            String[] notifyConsentsArray = new String[notifyConsents.size() * 2];
            Iterator<Map.Entry<String, String>> iterator = notifyConsents.entrySet().iterator();
            int index = 0;

            // Two slots per entry fill the array exactly. Example: {a=1, b=2} becomes [a, 1, b, 2]
            // or [b, 2, a, 1], because HashMap iteration order decides the pair order.
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                notifyConsentsArray[index++] = next.getKey();
                notifyConsentsArray[index++] = next.getValue();
            }

            String payload = EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(gameId, houstonKey, timestamp, biAppId, biIdType, biId, biIsTest, gameSdkId, notifyConsentsArray, helpshiftId, advertisingId);
            Logger.logInfo("RequestDeleteAccount payload = " + payload);

            NetworkRequest.ExecuteRequest(
                    ServerUrls.UserPrivacy + "/accounts/delete",
                    "POST",
                    onResponse,
                    new String[]{ "Content-Type", "application/json", "User-Agent", "com.calranor.orion", "date", date },
                    timeoutInSeconds,
                    payload
            );

        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * deleteRequestId identifies the deletion to cancel. The reply goes unchanged to
     * OnDeleteAccountCancelled.
     */
    @PlayAutomaticIntegrityProtection
    public void RequestCancelDeleteAccount(int gameId, String houstonKey, String deleteRequestId) {
        Logger.logInfo("RequestCancelDeleteAccount called");
        try {
            NetworkRequestEvents onResponse = new NetworkRequestEvents() {
                @Override
                public void OnResponseReceived(long requestId, long memoryAddress, int statusCode, String responseBody, String[] headers) {

                    Logger.logInfo("RequestCancelDeleteAccount OnResponseReceived = " + responseBody);

                    PrivacyCore.this.privacyCoreEvents.OnDeleteAccountCancelled(responseBody, statusCode);
                }
            };

            // The timestamp is shared by the payload and the date header, as in the other account
            // requests.
            long timestamp = System.currentTimeMillis() / 1000;
            String date = EncryptionHelper.ConvertToRfc7231(timestamp);
            Logger.logInfo("RequestCancelDeleteAccount rfcDateTime = " + date);
            int timeoutInSeconds = 10;

            String payload = EncryptionHelper.CreateHoustonCancelDeleteAccountRequestPayload(gameId, houstonKey, timestamp, deleteRequestId);
            Logger.logInfo("RequestCancelDeleteAccount payload = " + payload);

            NetworkRequest.ExecuteRequest(
                    ServerUrls.UserPrivacy + "/accounts/delete/cancel",
                    "POST",
                    onResponse,
                    new String[]{ "Content-Type", "application/json", "User-Agent", "com.calranor.orion", "date", date },
                    timeoutInSeconds,
                    payload
            );

        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Unlike the public overload, this sends no query parameters and returns a parsed
     * HoustonPrivacyRules object to the callback. Any stored copy, including one saved by the
     * public overload, is used first.
     */
    private void RequestHoustonPrivacyRules(HoustonPrivacyRulesEvents callback) {
        String houstonPrivacyRules = keyValueStore.GetString("HoustonPrivacyRules", "");
        if (!houstonPrivacyRules.isEmpty()) {
            HoustonPrivacyRules privacyRules = new HoustonPrivacyRules(houstonPrivacyRules);
            callback.HoustonPrivacyRulesReceived(privacyRules);
        } else {
            String url = ServerUrls.PrivacyRules;

            NetworkRequestEvents responseReceived = new NetworkRequestEvents() {
                @Override
                public void OnResponseReceived(long requestId, long memoryAddress, int statusCode, String response, String[] headers) {

                    Logger.logInfo("RequestHoustonPrivacyRules: " + response);

                    // Mirrors the public overload: only a 200 with a non-empty body is stored for
                    // later calls.
                    if (statusCode == 200 && !response.isEmpty()) {
                        keyValueStore.SetString("HoustonPrivacyRules", response);
                        keyValueStore.Save();
                    }

                    // Built from the response body whatever the status, so the age-range flow
                    // always continues to its outcome.
                    HoustonPrivacyRules privacyRules = new HoustonPrivacyRules(response);
                    callback.HoustonPrivacyRulesReceived(privacyRules);
                }
            };

            NetworkRequest.ExecuteRequest(url, "GET", responseReceived, new String[]{}, this.timeoutInSeconds, null);
        }
    }
}
