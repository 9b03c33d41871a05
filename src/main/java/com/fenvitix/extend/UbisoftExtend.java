/*
 * Forwards plugin calls to UbisoftJni and replies through IT.onPluginRetCallback under 1301 with
 * the caller's seqId. Creating the guest facade and deleting the account are queued on a
 * single-thread executor. That work runs off the caller's thread, one task at a time, in the order
 * submitted. The other calls run inline and reply at once. Each call records its seqId in mSeqId,
 * which initUbiSDKIfNeed reads, so mSeqId must be set before initializing.
 */
package com.fenvitix.extend;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.fenvitix.ubisoft.UbisoftJni;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UbisoftExtend {

    private int mMethodId;

    private String mSeqId;

    /**
     * Created once per instance; its one worker thread keeps queued UbisoftJni work in submission
     * order.
     */
    private final ExecutorService mInnerExecutor;

    public UbisoftExtend(String seqId) {
        INTLLog.i("[ " + seqId + "] UbisoftExtend initialize");
        mInnerExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Passes mSeqId, so the seqId of the most recent call is used.
     */
    private void initUbiSDKIfNeed() {
        UbisoftJni.init(mSeqId);
    }

    public String setUbDnaEvents(String paramsJson, String seqId) {
        INTLLog.i("[ " + seqId + "] UbisoftExtend setUbDnaEvents: " + paramsJson);
        mSeqId = seqId;
        UbisoftJni.saveUbiDnaEvents(paramsJson);
        IT.onPluginRetCallback(1301,
                new INTLExtendResult(1301, 0, "Ubisoft", "setUbDnaEvents"),
                seqId);
        return "";
    }

    public String createGuestFacadeAndSessionForUbiDna(String paramsJson, String seqId) {
        INTLLog.i("[ " + seqId + "] UbisoftExtend createGuestFacadeAndSessionForUbiDna: " + paramsJson);
        mSeqId = seqId;
        mMethodId = 1301;
        // Saving the events and initializing both happen on the caller's thread before the task is
        // queued, so both precede creating the facade.
        UbisoftJni.saveUbiDnaEvents(paramsJson);
        initUbiSDKIfNeed();
        mInnerExecutor.submit(() -> {
            UbisoftJni.createGuestFacadeAndSessionForUbiDna(seqId);
            // The facade is read right after creation on the worker thread, and the reply is sent
            // from that thread.
            String result = UbisoftJni.getRoamingFacade();
            INTLResult ret = new INTLExtendResult(1301, 0, "Ubisoft", "createGuestFacadeAndSessionForUbiDna");
            ret.ret_msg_ = result;
            IT.onPluginRetCallback(1301, ret, seqId);
        });
        return "";
    }

    public String getUbDnaFacade(String paramsJson, String seqId) {
        INTLLog.i("[ " + seqId + "] UbisoftExtend getUbDnaFacade: " + paramsJson);
        mSeqId = seqId;
        mMethodId = 1301;
        // Read synchronously, without waiting for a creation task that may still be queued; the
        // value is both returned and sent.
        String result = UbisoftJni.getRoamingFacade();
        INTLResult ret = new INTLExtendResult(1301, 0, "Ubisoft", "getUbDnaFacade");
        ret.ret_msg_ = result;
        IT.onPluginRetCallback(1301, ret, seqId);
        return result;
    }

    public String getUbUserId(String paramsJson, String seqId) {
        INTLLog.i("[ " + seqId + "] UbisoftExtend getUbUserId: " + paramsJson);
        mSeqId = seqId;
        String result = UbisoftJni.getUbiChannelUserId();
        INTLResult ret = new INTLExtendResult(1301, 0, "Ubisoft", "getUbUserId");
        ret.ret_msg_ = result;
        IT.onPluginRetCallback(1301, ret, seqId);
        return result;
    }

    public String deleteUbiUserAccount(String paramsJson, String seqId) {
        INTLLog.i("[ " + seqId + "] UbisoftExtend deleteUbiUserAccount: " + paramsJson);
        mSeqId = seqId;
        mMethodId = 1301;
        initUbiSDKIfNeed();
        // This class sends no reply for the deletion; the returned "" only means the work was
        // queued.
        mInnerExecutor.submit(() -> UbisoftJni.deleteUbiUserAccount(seqId));
        return "";
    }

    public String setUbLastSessionEvents(String paramsJson, String seqId) {
        INTLLog.i("[ " + seqId + "] UbisoftExtend setUbLastSessionEvents: " + paramsJson);
        mSeqId = seqId;
        // Stored only, and code 0 is sent at once without checking the input.
        UbisoftJni.setLastSessionEvents(paramsJson);
        IT.onPluginRetCallback(1301,
                new INTLExtendResult(1301, 0, "Ubisoft", "setUbLastSessionEvents"),
                seqId);
        return "";
    }
}
