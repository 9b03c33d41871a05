package com.fenvitix.ubisoft;

/**
 * Description: Native functions
 */
public class UbisoftJni {

    //CreateGuestFacadeAndSessionForUbiDna
    public native static void createGuestFacadeAndSessionForUbiDna(String seqId);

    // Save UbiDna events.
    public native static void saveUbiDnaEvents(String events);

    // Set the events of the previous session.
    public native static void setLastSessionEvents(String events);

    // Initialize the UbisoftSDK.
    public native static boolean init(String seqId);

    //resume AuthTimerTask
    public native static void resumeAuthTimerTask(int methodId, String seqId, String channel, String extraJson);

    //remove AuthTimer Task
    public native static void removeAuthTimerTask();

    // Log in to UbisoftSdk.
    public native static void login(String seqId, int methodId, String loginType);

    // Log out of the UbisoftSDK.
    public native static void logout(String seqId, int methodId);

    // Silently log in to UbisoftSdk.
    public native static void autologin(String seqId, int methodId);

    // Returns a Roaming Facade if it exists.
    public static native String getRoamingFacade();

    // Get ChannelUserId
    public static native String getUbiChannelUserId();

    // Get MobileUserId
    public static native String getUbiMobileUserId();

    //Delete Ubi Account
    public static native void deleteUbiUserAccount(String seqId);
}
