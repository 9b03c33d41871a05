package com.calranor.orion.privacycore.network;

/**
 * The servers the privacy core calls, one setting each; PrivacyCore reads them per request.
 */
public class ServerUrls {
    public static String GeoIp = "https://geoip-0-prod.services.example";
    public static String PrivacyRules = "https://privacy-rules-0-prod.services.example/";
    public static String Consent = "https://iap-prod.services.example";
    public static String UserPrivacy = "https://user-privacy-0-prod.services.example";
    public static String KeyValue = "https://keyvalue-0-prod.services.example";
}
