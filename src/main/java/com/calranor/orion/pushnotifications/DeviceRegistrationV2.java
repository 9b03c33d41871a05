package com.calranor.orion.pushnotifications;

/**
 * Fields of a Houston devices reply, filled by HoustonManagerV2.
 */
public class DeviceRegistrationV2
{
    public String id = "";
    public String federatedId = "";
    public String platform = "";
    public String device = "";
    public String timezone = "";
    public String locale = "";
    public String status = "";
    public String message = "";
}
