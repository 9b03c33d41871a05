/*
 * Wraps FirebaseAnalytics for plugin calls. The instance id lookup replies through
 * IT.onPluginRetCallback under 1301 with the caller's seqID. The two collection switches only
 * change the setting and send no callback. Each method gets FirebaseAnalytics from the current
 * activity's application context and returns null.
 */
package com.fenvitix.extend;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

// Firebase SDK接入：获取 App Instance ID，开启或关闭用户数据收集

public class FirebaseExtend {

    public FirebaseExtend(String seqID) {
        INTLLog.i("[ " + seqID + "] Firebase Extend initialize");
    }

    public String getInstanceIDAsync(String jsonStringParams, final String seqID) {

        // One result object is shared by both listeners below; it starts at code 0, which the
        // failure path overwrites.
        INTLExtendResult ret = new INTLExtendResult(1301, 0, "Firebase", "getInstanceIDAsync");

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(INTLSDK.getActivity().getApplicationContext());
        // getAppInstanceId() 异步返回 App Instance ID
        firebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    // Without this return, a failed task would send a second reply with code 0 and
                    // no id.
                    return; // reported by the failure listener
                }
                INTLLog.i("[ " + seqID + "] INTLFirebase getInstanceID is: " + task.getResult());
                // On success the id is sent in ret_msg_ with code 0.
                ret.ret_msg_ = task.getResult();
                IT.onPluginRetCallback(1301, ret, seqID);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure, 9999 is reported with the exception's message.
                ret.ret_code_ = 9999;
                ret.third_msg_ = e.getMessage();
                IT.onPluginRetCallback(1301, ret, seqID);
            }
        });

        // Returns null at once; the id arrives only through the callback.
        return null;
    }

    /**
     * No callback is sent, so the caller gets no confirmation beyond the null return; the same
     * holds for the enabling method below.
     */
    public String setAnalyticsCollectionDisabled(String jsonStringParams, String seqID) {
        INTLLog.i("[ " + seqID + "] INTLFirebase setAnalyticsCollectionDisabled");
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(INTLSDK.getActivity().getApplicationContext());
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);
        return null;
    }

    public String setAnalyticsCollectionEnabled(String jsonStringParams, String seqID) {
        INTLLog.i("[ " + seqID + "] INTLFirebase setAnalyticsCollectionEnabled");
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(INTLSDK.getActivity().getApplicationContext());
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        return null;
    }
}
