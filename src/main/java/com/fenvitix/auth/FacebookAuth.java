/*
 * Runs Facebook login and logout for the SDK's auth plugin layer and turns the Facebook SDK's
 * outcomes into plugin callbacks through IT.onPluginRetCallback. login clears any old session and
 * builds a permission list. It then creates one CallbackManager that is shared by an
 * activity-result handler parked in FacebookLifeCycleObserver and by the callback registered on
 * the LoginManager singleton, and starts the login. The outcome later flows from onActivityResult
 * through that manager into onSuccess, onCancel or onError. Errors go through notifyError, whose
 * route depends on the caller's handleErrorInternally flag.
 */
package com.fenvitix.auth;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.fenvitix.FacebookLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.common.FacebookUtil;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuth implements AuthInterface {
    private final String FACEBOOK_LOGIN_REPORT_TYPE = "FacebookAuth";
    /**
     * Key read as a boolean from params.extra_json_; when true, errors are sent the way plugin
     * results are instead of as plain auth results.
     */
    private final String HANDLE_ERROR_INTERNALLY = "handleErrorInternally";

    /**
     * Facebook SDK setup is handed to FacebookUtil.initialize, which only logs a warning when
     * INTLSDK has no activity yet.
     */
    public FacebookAuth(String seq_id) {
        INTLLog.i("[ " + seq_id +"] Facebook Login initialize start");
        FacebookUtil.initialize(seq_id);
    }

    @Override
    public void login(final INTLBaseParams params, String data) {
        INTLLog.i("[ " + params.seq_id_ +" ] methodID : " + params.method_id_ + ", login with permissions : " + data +", extra : "+ params.extra_json_);
        // Read once here and captured by the callbacks below, so every error for this login call
        // takes the same route.
        final boolean handleErrorInternally = IT.getJsonBoolean(params.extra_json_,HANDLE_ERROR_INTERNALLY);
        try{
            // clear any previous Facebook session before logging in
            LoginManager.getInstance().logOut();
        }catch (Exception e){
            e.printStackTrace();
            // A failed logout aborts the login: the error is reported with code 1501 and no
            // Facebook login is started.
            handleWebViewError(params,e.getMessage(),handleErrorInternally);
            return;
        }
        final List<String> permissions = new ArrayList<>();
        if(EmptyUtils.isNonEmpty(data)){
            // Trims the whole string and splits on commas with any surrounding spaces, so " email
            // , user_friends " gives [email, user_friends].
            Collections.addAll(permissions,data.trim().split("\\s*,\\s*"));
        }
        // Also reached when splitting yields nothing; for example, data of "," splits into an
        // empty array.
        if(permissions.size() == 0){
            // default permissions when none are requested
            permissions.add("email");
            permissions.add("public_profile");
        }
        INTLLog.i("[ "+params.seq_id_+" ] facebook permission list : "+ Arrays.deepToString(permissions.toArray()));
        final CallbackManager callbackManager = CallbackManager.Factory.create();
        // The handler is stored under key 1, so a second login replaces the first one's handler.
        // It removes itself after the first activity result or when the activity is destroyed.
        FacebookLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                INTLLog.i("[ "+params.seq_id_+" ] onActivityResult, requestCode : "+ requestCode+", resultCode : "+ resultCode);
                // This must be the same callbackManager passed to registerCallback() below, or the result never
                // reaches the login callback.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }

            @Override
            public void onDestroy() {
                INTLLog.i("[ "+params.seq_id_+" ] onDestroy");
                FacebookLifeCycleObserver.mActivityMessageQueue.delete(1);
            }
        });
        // Registered on the shared LoginManager; the anonymous callback captures this call's
        // params and handleErrorInternally.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                INTLLog.i("[ "+params.seq_id_+" ] onSuccess");
                notifyLoginParams(params.seq_id_, params.method_id_, loginResult.getAccessToken());
            }
            @Override
            public void onCancel() {
                INTLLog.i("[ "+params.seq_id_+" ] onCancel");
                INTLAuthResult result = new INTLAuthResult(params.method_id_, 2, 2,"Cancelled");
                notifyError(result, params.seq_id_, handleErrorInternally);
            }
            @Override
            public void onError(FacebookException exception) {
                INTLLog.w("[ "+params.seq_id_+" ] onError,  msg : "+ exception.getMessage());
                INTLAuthResult result = new INTLAuthResult(params.method_id_,9999,"facebook error occur",-1,exception.getMessage());
                notifyError(result, params.seq_id_, handleErrorInternally);
            }
        });
        try{
            LoginManager.getInstance().logInWithReadPermissions(INTLSDK.getActivity(),permissions);
        }catch (Exception e){
            INTLLog.w("[ "+params.seq_id_+" ] logInWithReadPermissions error, message : "+ e.getMessage());
            // Code 11 marks a failure to start the login, where errors reported later by the
            // Facebook callback carry -1. The catch does not return, so the log report below still
            // runs.
            notifyError(new INTLAuthResult(params.method_id_,9999,"facebook error occur",
                    11,e.getMessage()),params.seq_id_,handleErrorInternally);
        }
        // Runs once per login call that gets past logOut, whether or not the login started.
        IT.reportLog(FACEBOOK_LOGIN_REPORT_TYPE,params.seq_id_);
    }

    @Override
    public int getAuthOverTime() {
        INTLLog.i("getAuthOverTime from channel faceBook");
        // Passes the Facebook app package name and 45 to INTLAuth.getPluginAuthOverTime, which
        // supplies the returned value.
        return INTLAuth.getPluginAuthOverTime(FacebookUtil.FACEBOOK_PACKAGE_NAME, 45);
    }

    @Override
    public void logout(INTLBaseParams params) {
        try{
            LoginManager.getInstance().logOut();
        }catch (Exception e){
            e.printStackTrace();
            // Logout errors always take the plain route (handleErrorInternally false) with code
            // 1501, and the success callback below is skipped.
            handleWebViewError(params,e.getMessage(),false);
            return;
        }
        INTLLog.i("[ "+params.seq_id_+" ] logout success");
        // Success is reported with callback code 105 and an INTLResult built from 107 and 0.
        IT.onPluginRetCallback(105, new INTLResult(107,0),params.seq_id_);
    }

    /**
     * Used for exceptions thrown by LoginManager.logOut in both login and logout; both codes are
     * 1501 and the message is the exception's.
     */
    private void handleWebViewError(INTLBaseParams params,String msg,boolean handleErrorInternally){
        notifyError(new INTLAuthResult(params.method_id_,1501,"facebook error occur",
                1501,msg),params.seq_id_,handleErrorInternally);
    }

    private void notifyError(INTLAuthResult result,String seq_id,boolean handleErrorInternally){
        // Plain route: the INTLAuthResult goes out unchanged with code 101.
        if(!handleErrorInternally){
            IT.onPluginRetCallback(101,result,seq_id);
            return;
        }
        try{
            // Internal route: the auth result is copied through its JSON form into a plugin result
            // tagged with the Facebook channel and id. It is sent with code 106, the same code a
            // successful login uses. If the JSON conversion fails, only a warning is logged and no
            // callback is sent.
            INTLAuthPluginResult pluginResult = new INTLAuthPluginResult(result.toJSONObject());
            pluginResult.channel_ = FacebookUtil.FACEBOOK_CHANNEL;
            pluginResult.channelid_ = FacebookUtil.FACEBOOK_CHANNELID;
            IT.onPluginRetCallback(106,pluginResult,seq_id);
        }catch (JSONException e){
            INTLLog.w("[ "+seq_id+" ] notifyError JSON parse error: " + e.getMessage());
        }

    }

    private void notifyLoginParams(String seqId,int methodId, AccessToken accessToken){
        INTLAuthPluginResult result = new INTLAuthPluginResult(methodId);
        result.channel_ = FacebookUtil.FACEBOOK_CHANNEL;
        result.channelid_ = FacebookUtil.FACEBOOK_CHANNELID;
        JSONObject bodyJSON = new JSONObject();
        try {
            // The app id comes from config, with "" when unset, so the body is {"access_token":
            // token, "app_id": id}. On a JSON error plugin_data_ stays unset, but the result is
            // still sent below.
            String facebookAppId = INTLConfig.getConfig(FacebookUtil.FACEBOOK_APP_ID,"");
            bodyJSON.put("access_token",accessToken.getToken());
            bodyJSON.put("app_id",facebookAppId);
            result.plugin_data_ = bodyJSON.toString();
        } catch (JSONException e) {
            INTLLog.w("[ "+seqId+" ] login json op error: "+ e.getMessage());
        }
        INTLLog.i("[ "+seqId+" ] methodID : " + methodId + ", pluginResult : " + result.toString() +", graph domain : "+accessToken.getGraphDomain());
        IT.onPluginRetCallback(106,result,seqId);
    }
}
