package com.calranor.orion.pushnotifications;

/**
 * Results of PushNotifications. The user-data callbacks take (response JSON, result code, code
 * string), where code 0 means success.
 */
public interface PushNotificationsEvents
{
    void OnRemoteRegistrationFinished(String token, String error);

    void OnHoustonRegistrationFinished(String federatedId, String status, String message);

    void OnHoustonUserDataGet(String data, int code, String codeStr);

    void OnHoustonUserDataSet(String data, int code, String codeStr);

    void OnHoustonUserDataReset(String data, int code, String codeStr);

    void OnHoustonUserSegmentsGet(String data, int code, String codeStr);

    void OnNotificationReceived(String message, Boolean isRemote, Boolean isForeground, String houstonNotificationId, String houstonTemplateId, String houstonJobId);
}
