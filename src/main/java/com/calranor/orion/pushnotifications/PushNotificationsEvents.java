package com.calranor.orion.pushnotifications;

/**
 * Results of PushNotifications. The user-data callbacks take (response JSON, result code, code
 * string), where code 0 means success.
 */
public interface PushNotificationsEvents
{
    void OnRemoteRegistrationFinished(String token, String error);

    void OnHoustonRegistrationFinished(String success, String response, String error);

    void OnHoustonUserDataGet(String status, int requestId, String response);

    void OnHoustonUserDataSet(String status, int requestId, String response);

    void OnHoustonUserDataReset(String status, int requestId, String response);

    void OnHoustonUserSegmentsGet(String status, int requestId, String response);

    void OnNotificationReceived(String message, Boolean isRemote, Boolean isForeground, String houstonNotificationId, String houstonTemplateId, String houstonJobId);
}
