package com.calranor.orion.privacycore.data;

import com.calranor.orion.privacycore.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The privacy rules the Houston privacy-rules server answers; a body that is not such JSON keeps
 * the default majority age of 18.
 */
public class HoustonPrivacyRules {
    private int ageMajority = 18;

    public HoustonPrivacyRules(String json) {
        try {
            ageMajority = new JSONObject(json).optInt("ageMajority", ageMajority);
        } catch (JSONException e) {
            Logger.logError("HoustonPrivacyRules: " + e.getMessage());
        }
    }

    public int GetAgeMajority() {
        return ageMajority;
    }
}
