/*
 * A push result whose method id is always 0; type_ and notification_ are set after construction
 * and appended by fields().
 */
package com.fenvitix.api.push;

import com.fenvitix.api.INTLResult;

public class INTLPushResult extends INTLResult {
    public int type_;
    public String notification_ = "";

    public INTLPushResult(int retCode) {
        super(0, retCode);
    }

    @Override
    protected String fields() {
        return ", type_=" + type_ + ", notification_='" + notification_ + "'";
    }
}
