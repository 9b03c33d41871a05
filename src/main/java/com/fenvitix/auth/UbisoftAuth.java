/*
 * Runs Ubisoft login, auto login and logout by calling into UbisoftJni. The JNI work is handed to
 * a single background thread, so those calls run one at a time in the order they are submitted.
 * Each entry point first records the caller's sequence id and method id in fields and then calls
 * UbisoftJni.init with that id. Auto login and logout check the stored Ubisoft mobile user id
 * first. When it is empty, they answer at once with ret code 1001 on the calling thread and do not
 * call the native side.
 */
package com.fenvitix.auth;

import android.text.TextUtils;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.auth.AutoLoginInterface;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.fenvitix.ubisoft.UbisoftConstants;
import com.fenvitix.ubisoft.UbisoftJni;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UbisoftAuth implements AuthInterface,AutoLoginInterface {

    private String mSeqId;
    private String mChannel;
    private String mLoginType = "";
    private String mLoginSubtype = "";
    private int mMethodId;
    private String mExtraJson;
    /**
     * Single-thread executor: a login submitted after a logout starts only after the logout's JNI
     * call returns.
     */
    private final ExecutorService mInnerExecutor;

    public UbisoftAuth(String seq_id){
        INTLLog.i("[ "+ seq_id +"] UbisoftAuth  initialize start "+ INTLSDK.getActivity().getClass().getName());
        IT.reportPlugin("INTLUbisoft","1.19.04.244","Ubisoft","",seq_id);
        IT.reportLog("UbisoftAuth  initialize start ",seq_id);
        mInnerExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Calls UbisoftJni.init from every entry point; it reads mSeqId, so each caller sets that
     * field first.
     */
    private void initUbiSDKIfNeed(){
        UbisoftJni.init(mSeqId);
    }


    @Override
    public void autoLogin(final INTLBaseParams params, String extra) {
        mSeqId = params.seq_id_;
        mMethodId = params.method_id_;
        INTLLog.i("[ "+ params.seq_id_ +"] UbisoftAuth autologin.");
        IT.reportLog("UbisoftAuth autologin",mSeqId);
        initUbiSDKIfNeed();
        // When a stored user id is present, the JNI auto login is queued on the executor, and its
        // outcome comes from the native side.
        if (!TextUtils.isEmpty(UbisoftJni.getUbiMobileUserId())) {
            mInnerExecutor.submit(()->{
                UbisoftJni.autologin(params.seq_id_,params.method_id_);
            });
        } else {
            INTLAuthPluginResult result = new INTLAuthPluginResult(101);
            result.channelid_ = UbisoftConstants.UBISOFT_CHANNEL_ID;
            result.channel_ = "Ubisoft";
            result.ret_code_ = 1001;
            result.ret_msg_ = "no ubi_mobile_userid in localstorage";
            IT.onPluginRetCallback(106,result,params.seq_id_);
        }
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel ubisoft");
        // Passes 45 to INTLAuth.getPluginWebAuthOverTime, which supplies the returned value.
        return INTLAuth.getPluginWebAuthOverTime(45);
    }


    /**
     * Reads the login type from the extra json; the login itself runs in UbisoftJni.
     */
    @Override
    public void login(final INTLBaseParams params, String extra) {
        INTLLog.i("[ "+ params.seq_id_ +"] UbisoftAuth login start " );
        mSeqId = params.seq_id_;
        mMethodId = params.method_id_;
        mChannel = params.channel_;
        mExtraJson = params.extra_json_;
        initUbiSDKIfNeed();
        mLoginType = IT.getJsonString(params.extra_json_, "ubiLoginType");
        String log = "UbisoftAuth ubiLoginType: " + mLoginType;
        INTLLog.i("[ "+ params.seq_id_+"]"+log);
        IT.reportLog(log,mSeqId);
        // For formal and guest-to-formal logins, the auth timer task is removed before the JNI
        // login is queued.
        if (mLoginType.equals("ubiLoginTypeFormal")||mLoginType.equals("ubiLoginTypeGuestBindFormal")) {
            UbisoftJni.removeAuthTimerTask();
        }
        // The task sends this call's values, even if a later call reassigns the fields first.
        final String loginType = mLoginType;
        mInnerExecutor.submit(()->{
            UbisoftJni.login(params.seq_id_, params.method_id_, loginType);
            // Runs on the executor thread after UbisoftJni.login returns, so the timer resumes
            // only once that login call is done.
            UbisoftJni.resumeAuthTimerTask(params.method_id_,params.seq_id_,params.channel_,params.extra_json_);
        });
    }

    @Override
    public void logout(INTLBaseParams params) {
        mSeqId = params.seq_id_;
        mMethodId = params.method_id_;
        INTLLog.i("[ "+ params.seq_id_ +" ] UbisoftAuth logout.");
        IT.reportLog("UbisoftAuth logout",mSeqId);
        initUbiSDKIfNeed();
        if (TextUtils.isEmpty(UbisoftJni.getUbiMobileUserId())) {
            // A logout with no stored user id is answered at once with 1001 and its standard
            // message, and nothing is queued.
            INTLAuthPluginResult result = new INTLAuthPluginResult(107);
            result.channelid_ = UbisoftConstants.UBISOFT_CHANNEL_ID;
            result.channel_ = "Ubisoft";
            result.ret_code_ = 1001;
            result.ret_msg_ = IT.getRetMsg(1001);
            IT.onPluginRetCallback(106,result,params.seq_id_);
        } else{
            mInnerExecutor.submit(()->{
                UbisoftJni.logout(params.seq_id_,params.method_id_);
            });
        }
    }
}
