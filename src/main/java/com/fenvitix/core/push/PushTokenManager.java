package com.fenvitix.core.push;

import com.fenvitix.api.INTLResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

/**
 * Keeps the push token and hands each new one to the observer as registerPush does (observer 401,
 * extra_json_ {"pushToken":...}), with no method id since no call asked for it.
 */
public class PushTokenManager {
    private static final PushTokenManager sInstance = new PushTokenManager();

    public static PushTokenManager getInstance() {
        return sInstance;
    }

    public void refreshToken(String token) {
        INTLLog.i("refreshToken " + token);
        INTLResult result = new INTLResult(0, 0);
        result.extra_json_ = "{\"pushToken\":\"" + token + "\"}";
        IT.onPluginRetCallback(401, result, IT.createSequenceId());
    }
}
