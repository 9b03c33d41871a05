/*
 * Builds a Houston request for the game's dynamic store, posting the game id, store name and
 * language. Initialisation and Packs both use /dynamicstore/packs and differ only in the listener
 * that gets the result, while Feed uses /dynamicstore/feed. HoustonRequest.run drives the flow: it
 * calls buildRequestJson, posts the body to getHoustonPath on the chosen host, then passes the
 * outcome to callbackEvent.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the dynamic store of the game from Houston: the feed, or the packs (also at
 * initialisation, reported then as the store's initialisation).
 */
public class HoustonDynamicStore extends HoustonRequest {
    public enum RequestType {
        Initialisation,
        Packs,
        Feed
    }

    private final int gameId;
    private final String store;
    private final String languageCode;
    private final RequestType requestType;

    public HoustonDynamicStore(int gameId, String store, String languageCode, MonetisationEvents monetisationEvents, RequestType requestType) {
        super(monetisationEvents);
        this.gameId = gameId;
        this.store = store;
        this.languageCode = languageCode;
        this.requestType = requestType;
    }

    @Override
    JSONObject buildRequestJson() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("gameId", gameId);
        request.put("store", store);
        // A null languageCode leaves the "language" key out of the body, because JSONObject.put
        // removes a key given null.
        request.put("language", languageCode);
        return request;
    }

    @Override
    String getHoustonPath() {
        // Any type other than Feed maps to packs, e.g. Initialisation gives "/dynamicstore/packs".
        return "/dynamicstore/" + (requestType == RequestType.Feed ? "feed" : "packs");
    }

    @Override
    void callbackEvent(int requestStatus, String requestStatusMessage, String message) {
        // Each enum value has its own case, so every result reaches exactly one listener.
        switch (requestType) {
            case Initialisation:
                // The store is initialised once its packs are known
                monetisationEvents.OnInitialisedListener(requestStatus, requestStatusMessage, message);
                break;
            case Packs:
                monetisationEvents.OnProductDynamicStoreListener(requestStatus, requestStatusMessage, message);
                break;
            case Feed:
                monetisationEvents.OnFeedDynamicStoreListener(requestStatus, requestStatusMessage, message);
                break;
        }
    }
}
