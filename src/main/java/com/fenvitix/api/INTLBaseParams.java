package com.fenvitix.api;

/**
 * What the framework hands a plug-in with each call: the caller's sequence id, method id, channel and
 * extra json.
 */
public class INTLBaseParams {
    public String seq_id_ = "";
    public int method_id_;
    public String extra_json_ = "";
    public String channel_ = "";

    public INTLBaseParams(String seqId, int methodId, String channel, String extraJson) {
        seq_id_ = seqId;
        method_id_ = methodId;
        channel_ = channel;
        extra_json_ = extraJson;
    }
}
