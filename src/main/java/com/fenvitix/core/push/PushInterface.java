/*
 * Lists the calls a push channel answers: registering for an account, setting and deleting tags,
 * and adding or clearing local notifications, each taking INTLBaseParams. Example calls all six on
 * FirebasePush.
 */
package com.fenvitix.core.push;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.push.INTLLocalNotification;

/** A push channel, loaded as com.fenvitix.push.<Channel>Push(). */
public interface PushInterface {
    void addLocalNotification(INTLBaseParams params, INTLLocalNotification localNotification);

    void clearLocalNotifications(INTLBaseParams params);

    void registerPush(INTLBaseParams params, String account);

    void unregisterPush(INTLBaseParams params);

    void setTag(INTLBaseParams params, String tag);

    void deleteTag(INTLBaseParams params, String tag);
}
