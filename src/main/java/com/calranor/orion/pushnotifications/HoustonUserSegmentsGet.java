/*
 * Sends a GET with the segments action for the user passed to the base class, and returns the
 * reply to OnHoustonUserSegmentsGet.
 */
package com.calranor.orion.pushnotifications;

import java.util.HashMap;

/**
 * GET of the segments of the authenticated user.
 */
public class HoustonUserSegmentsGet extends HoustonUserDataBase {
    protected static final RequestType requestType = RequestType.GET;
    protected static final String ACTION = "segments";

    private final PushNotificationsEvents pushNotificationsEvents;

    public HoustonUserSegmentsGet(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, PushNotificationsEvents pushNotificationsEvents){
        super(ACTION, requestType, isProd, productId, userId, language, accounts);
        this.pushNotificationsEvents = pushNotificationsEvents;
    }

    @Override
    protected boolean hasValidData() {
        // No input to check, since the request takes nothing beyond the base fields.
        return true;
    }

    @Override
    protected String buildRequestJson() {
        // A GET carries no body, so the request JSON is empty text.
        return "";
    }

    @Override
    protected void callbackEvent(int code, String codeStr, String data) {
        // The data goes first here, then code and code string.
        pushNotificationsEvents.OnHoustonUserSegmentsGet(data, code, codeStr);
    }

}
