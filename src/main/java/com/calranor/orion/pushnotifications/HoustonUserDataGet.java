/*
 * Fetches user data with a GET request. It passes the "get" action and GET type to
 * HoustonUserDataBase, always passes validation, and adds an optional userId query parameter.
 * Every outcome is forwarded to PushNotificationsEvents.OnHoustonUserDataGet as data, code and
 * codeStr.
 */
package com.calranor.orion.pushnotifications;

import java.util.HashMap;
import java.util.Locale;

public class HoustonUserDataGet extends HoustonUserDataBase {
    protected static final RequestType requestType = RequestType.GET;
    protected static final String ACTION = "get";

    private static final String getRequestParams = "&userId=%s";

    /**
     * The user to query, separate from the authenticating userId given to the base class. A null
     * getUserId becomes "", so no parameter is added.
     */
    private final String userId;
    private final PushNotificationsEvents pushNotificationsEvents;

    public HoustonUserDataGet(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, String getUserId, PushNotificationsEvents pushNotificationsEvents){
        super(ACTION, requestType, isProd, productId, userId, language, accounts);
        this.userId = getUserId == null ? "" : getUserId;
        this.pushNotificationsEvents = pushNotificationsEvents;
    }

    @Override
    protected boolean hasValidData() {
        return true;
    }

    @Override
    protected String buildRequestJson() {
        // For example, "7" gives "&userId=7", appended after the "?AToken=" part of the URL.
        return this.userId.isEmpty() ? "" : String.format(Locale.US, getRequestParams, userId);
    }

    @Override
    protected void callbackEvent(int code, String codeStr, String data) {
        pushNotificationsEvents.OnHoustonUserDataGet(data, code, codeStr);
    }

}
