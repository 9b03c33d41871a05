/*
 * Builds a reset request whose JSON body names at most one target user, then hands the reply to
 * the OnHoustonUserDataReset callback of the events object.
 */
package com.calranor.orion.pushnotifications;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * POST that resets the user data, optionally of the user id given as resetUserId.
 */
public class HoustonUserDataReset extends HoustonUserDataBase {
    protected static final RequestType requestType = RequestType.POST;
    protected static final String ACTION = "reset";

    private final String userId;
    private final PushNotificationsEvents pushNotificationsEvents;

    public HoustonUserDataReset(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, String resetUserId, PushNotificationsEvents pushNotificationsEvents){
        super(ACTION, requestType, isProd, productId, userId, language, accounts);
        // A null reset id becomes "" so buildRequestJson needs only the isEmpty test; this field
        // holds the reset target, kept apart from the userId given to the base class.
        this.userId = resetUserId == null ? "" : resetUserId;
        this.pushNotificationsEvents = pushNotificationsEvents;
    }

    @Override
    protected boolean hasValidData() {
        // Any input, with or without a target, builds a body, so nothing is checked.
        return true;
    }

    @Override
    protected String buildRequestJson() {
        // For example, "u1" gives {"userId":"u1"}; no user gives {}.
        HashMap<String, String> data = new HashMap<>();
        if (!this.userId.isEmpty())
            data.put("userId", userId);
        return new JSONObject(data).toString();
    }

    @Override
    protected void callbackEvent(int code, String codeStr, String data) {
        // The callback takes the data first and then the code and code string, the reverse of the
        // order callbackEvent receives them in.
        pushNotificationsEvents.OnHoustonUserDataReset(data, code, codeStr);
    }

}
