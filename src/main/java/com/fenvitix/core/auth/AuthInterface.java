package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

/** A login channel, loaded as com.fenvitix.auth.<Channel>Auth(String seqId). */
public interface AuthInterface {
    void login(INTLBaseParams params, String data);

    int getAuthOverTime();

    void logout(INTLBaseParams params);
}
