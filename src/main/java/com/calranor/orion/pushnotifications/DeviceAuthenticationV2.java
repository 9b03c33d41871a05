package com.calranor.orion.pushnotifications;

import java.util.HashMap;

/**
 * Fields of a Houston authentication reply, filled by HoustonAuthenticator.
 */
public class DeviceAuthenticationV2
{
    public String AToken = "";
    public String userId = "";
    public String country = "";
    public String message = "";
    public int code = 0;
    public HashMap<String, String> externalAccounts = new HashMap<>();
}
