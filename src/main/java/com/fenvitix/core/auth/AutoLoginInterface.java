/*
 * An extra login entry a channel may implement alongside AuthInterface.
 */
package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

public interface AutoLoginInterface {
    void autoLogin(INTLBaseParams params, String extra);
}
