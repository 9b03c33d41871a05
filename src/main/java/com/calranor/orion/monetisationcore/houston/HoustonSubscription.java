/*
 * Posts the game id and player name to Houston's /subscriptions/<store> endpoint and passes the
 * result to OnHoustonSubscriptionsListener. The store appears only in the path, not in the body;
 * HoustonRequest.run handles the HTTP exchange and the status codes.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests from Houston the subscriptions registered as active for the player.
 */
public class HoustonSubscription extends HoustonRequest {
    private final String applicationUsername;
    private final int gameId;
    private final String store;

    public HoustonSubscription(String applicationUsername, int gameId, String store, MonetisationEvents monetisationEvents) {
        super(monetisationEvents);
        this.applicationUsername = applicationUsername;
        this.gameId = gameId;
        this.store = store;
    }

    @Override
    JSONObject buildRequestJson() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("gameId", gameId);
        // The application username is sent as userId; if it is null, JSONObject.put drops the key.
        request.put("userId", applicationUsername);
        return request;
    }

    @Override
    String getHoustonPath() {
        // For example, store "google" gives "/subscriptions/google".
        return "/subscriptions/" + store;
    }

    @Override
    void callbackEvent(int requestStatus, String requestStatusMessage, String message) {
        monetisationEvents.OnHoustonSubscriptionsListener(requestStatus, requestStatusMessage, message);
    }
}
