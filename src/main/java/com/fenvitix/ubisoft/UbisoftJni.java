package com.fenvitix.ubisoft;

/**
 * Description: Native functions
 */
public class UbisoftJni {

    //CreateGuestFacadeAndSessionForUbiDna
    public native static void createGuestFacadeAndSessionForUbiDna(String session);

    // Save UbiDna events.
    public native static void saveUbiDnaEvents(String events);

    // Set the events of the previous session.
    public native static void setLastSessionEvents(String events);

    // Initialize the UbisoftSDK.
    public native static boolean init(String genomeId);

    //resume AuthTimerTask
    public native static void resumeAuthTimerTask(int httpOptId, String ubiTicket, String appId, String ubiSessionId);

    //remove AuthTimer Task
    public native static void removeAuthTimerTask();

    // Log in to UbisoftSdk.
    public native static void login(String ubiTicket, int httpOptId, String appId);

    // Log out of the UbisoftSDK.
    public native static void logout(String appId, int httpOptId);

    // Silently log in to UbisoftSdk.
    public native static void autologin(String appId, int httpOptId);

    // Returns a Roaming Facade if it exists.
    public static native String getRoamingFacade();

    // Get ChannelUserId
    public static native String getUbiChannelUserId();

    // Get MobileUserId
    public static native String getUbiMobileUserId();

    //Delete Ubi Account
    public static native void deleteUbiUserAccount(String appId);
}
