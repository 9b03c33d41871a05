/*
 * A login result that adds the player's openid to INTLResult's codes and messages. toJSONObject
 * writes them under the keys that INTLAuthPluginResult's JSON constructor reads back, though that
 * constructor does not read openid. fields() appends openid to the text form.
 */
package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

import org.json.JSONException;
import org.json.JSONObject;

public class INTLAuthResult extends INTLResult {
    public String openid_ = "";

    public INTLAuthResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        super(methodId, retCode, thirdCode, thirdMsg);
    }

    /**
     * Assigns ret_msg_ after super, so the given text replaces any message the base constructor
     * set.
     */
    public INTLAuthResult(int methodId, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        super(methodId, retCode, thirdCode, thirdMsg);
        ret_msg_ = retMsg;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject()
                .put("method_id", method_id_)
                .put("ret_code", ret_code_)
                .put("ret_msg", ret_msg_)
                .put("third_code", third_code_)
                .put("third_msg", third_msg_)
                .put("openid", openid_);
    }

    @Override
    protected String fields() {
        return ", openid_='" + openid_ + "'";
    }
}
