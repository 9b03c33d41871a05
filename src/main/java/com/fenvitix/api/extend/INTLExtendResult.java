/*
 * The result of an extend call: it names the channel and the extend method it answers, next to
 * INTLResult's method id and code, and fields() appends both names.
 */
package com.fenvitix.api.extend;

import com.fenvitix.api.INTLResult;

public class INTLExtendResult extends INTLResult {
    public String channel_;
    public String extend_method_name_;

    public INTLExtendResult(int methodId, int retCode, String channel, String methodName) {
        super(methodId, retCode);
        channel_ = channel;
        extend_method_name_ = methodName;
    }

    @Override
    protected String fields() {
        return ", channel_='" + channel_ + "', extend_method_name_='" + extend_method_name_ + "'";
    }
}
