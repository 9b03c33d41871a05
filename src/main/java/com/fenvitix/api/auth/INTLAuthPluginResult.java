package com.fenvitix.api.auth;

import com.fenvitix.api.INTLResult;

import org.json.JSONException;
import org.json.JSONObject;

/** A channel's login answer: its own data (plugin_data_) for the framework to sign in with. */
public class INTLAuthPluginResult extends INTLResult {
    public String channel_ = "";
    public int channelid_;
    public String plugin_data_ = "";

    public INTLAuthPluginResult(int methodId) {
        super(methodId, 0);
    }

    /** From INTLAuthResult.toJSONObject(). */
    public INTLAuthPluginResult(JSONObject json) throws JSONException {
        super(json.getInt("method_id"), json.getInt("ret_code"), json.getInt("third_code"), json.getString("third_msg"));
        ret_msg_ = json.getString("ret_msg");
    }

    @Override
    protected String fields() {
        return ", channel_='" + channel_ + "', channelid_=" + channelid_ + ", plugin_data_='" + plugin_data_ + "'";
    }
}
