package com.calranor.orion.pushnotifications;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST of user data: the data is a JSON object given as text.
 */
public class HoustonUserDataSet extends HoustonUserDataBase {
    protected static final RequestType requestType = RequestType.POST;
    protected static final String ACTION = "set";

    private final String data;
    private final PushNotificationsEvents pushNotificationsEvents;

    public HoustonUserDataSet(boolean isProd, int productId, String userId, String language, HashMap<String, String> accounts, String data, PushNotificationsEvents pushNotificationsEvents){
        super(ACTION, requestType, isProd, productId, userId, language, accounts);
        this.data = data;
        this.pushNotificationsEvents = pushNotificationsEvents;
    }

    @Override
    protected boolean hasValidData() {
        // The data goes into the body as raw JSON text, so it must be a JSON object.
        if (data == null)
            return false;
        try {
            new JSONObject(data);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected String buildRequestJson() {
        return data;
    }

    @Override
    protected void callbackEvent(int code, String codeStr, String data) {
        pushNotificationsEvents.OnHoustonUserDataSet(data, code, codeStr);
    }

}
