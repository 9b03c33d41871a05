/*
 * Implements the friend interface for SMS, and only sendMessage with type 10000 does any work: it
 * opens the system SMS composer with the message body filled in. Every other operation reports
 * code 7 to its caller at once, and both capability queries return false. sendMessage checks
 * reqInfo and the platform activity, then hands text requests to SMSSendText. It writes a report
 * log once a request gets past those checks.
 */
package com.syrotro.gcloud.msdk.friend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendRet;
import com.syrotro.gcloud.msdk.core.friend.IFriend;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSFriend implements IFriend
{
    private static final String BODY_KEY = "sms_body";
    private static final String SMS_URI = "smsto:";
    private final String SMS_FRIEND_REPORT_TYPE = "SMSFriend";

    public SMSFriend(String seqID)
    {
        MSDKLog.d("[ " + seqID + " ] SMSFriend initialize");
    }

    /**
     * Builds an ACTION_SENDTO intent on a bare smsto: URI, so no recipient is filled in, and puts
     * reqInfo.desc in the sms_body extra.
     */
    public void SMSSendText(MSDKFriendReqInfo reqInfo, int observerId, String seqID)
    {
        MSDKLog.d("[ " + seqID + " ] SMSSendText with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);
        // 设置短信内容
        Uri uri = Uri.parse(SMS_URI);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // FLAG_ACTIVITY_NEW_TASK starts the composer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BODY_KEY, reqInfo.desc);
        Activity activity = MSDKPlatform.getActivity();
        if (activity != null) {
            // Success, code 0, is reported as soon as the composer opens, not when the message is
            // actually sent.
            activity.startActivity(intent);
            MSDKLog.d("[ " + seqID + " ] SMSSendText success ");
            // 返回调试结果
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 0, 1), seqID);
        } else {
            MSDKLog.e("[ " + seqID + " ] SMSSendText failed, execute MSDKPlatform.initialize() first!");
            // Code 17 is the result these classes use when no platform activity is available.
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 17, 1), seqID);
        }
    }

    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerId)
    {
        MSDKLog.d("[ " + seqID + " ] SMS addFriend is not support");
        // Method id 214 marks addFriend, and code 7 is the not-supported result shared by the
        // other unsupported operations.
        IT.onPluginRetCallback(
                observerId,
                new MSDKRet(214, 7),
                seqID);
    }

    @Override
    public boolean isBackendSupported(int flag, int userType, String seqID) {
        MSDKLog.d("[ " + seqID + " ] SMSFriend isBackendSupported returns false");
        return false;
    }

    @Override
    public boolean needOpenid2Uid(int flag, MSDKFriendReqInfo reqInfo, String seqID) {
        MSDKLog.d("[ " + seqID + " ] SMSFriend needOpenid2Uid returns false");
        return false;
    }

    @Override
    public void queryFriends(String openid, int type, int flag, boolean bUserCash, String seqID, String accessToken)
    {
        MSDKLog.d("[ " + seqID + " ] SMS queryFriends support by sever not SDK");
        // A friend result built on an empty JSON object; if building it throws, callBackInfo stays
        // null and is still passed on.
        MSDKRet callBackInfo = null;
        try {
            callBackInfo = new MSDKFriendRet(new JSONObject());
            callBackInfo.retCode = 7;
            callBackInfo.retMsg = IT.getRetMsg(7);
            callBackInfo.methodNameID = 213;
        } catch (JSONException e) {
            MSDKLog.e("[ " + seqID + " ] SMS queryFriends json exception, e = " + e.getMessage());
        }

        // This method has no observerId, so it reports to the fixed id 202.
        IT.onPluginRetCallback(
                202,
                callBackInfo,
                seqID);
    }

    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerId)
    {
        // This check has to come before the log below, which calls reqInfo.toString().
        if(null == reqInfo)
        {
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 11, 1, "execute MSDKPlatform.initialize() first"), seqID);
            MSDKLog.e("[ " + seqID + " ] SMS sendMessage failed, reqInfo is null");
            return;
        }

        MSDKLog.d("[ " + seqID + " ] SMS sendMessage with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        // Stops the type dispatch when there is no activity; SMSSendText checks for the activity
        // again on its own.
        if(null == MSDKPlatform.getActivity())
        {
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 17, 1, "execute MSDKPlatform.initialize() first"), seqID);
            MSDKLog.e("[ " + seqID + " ] SMS sendMessage failed, execute MSDKPlatform.initialize() first");
            return;
        }

        // Any type other than 10000 gets code 7. Both branches then reach the report log, which
        // the early returns above skip.
        if(reqInfo.type != 10000)
        {
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 7, -1, "sendMessage type is not support"), seqID);
            MSDKLog.e("[ " + seqID + " ] SMS send type = " + reqInfo.type + " is not support ");
        }else {
            SMSSendText(reqInfo, observerId, seqID);
        }
        // 上报数据
        IT.reportLog(SMS_FRIEND_REPORT_TYPE, seqID, "{\"method\":\"sendMessage\"}");
    }

    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerId)
    {
        MSDKLog.d("[ " + seqID + " ] SMS sendToGameCenter is not support");
        IT.onPluginRetCallback(
                observerId,
                new MSDKRet(215, 7),
                seqID);
    }

    @Override
    public void share(MSDKFriendReqInfo reqInfo, String seqID, int observerId)
    {
        MSDKLog.d("[ " + seqID + " ] SMS share is not support");
        IT.onPluginRetCallback(
                observerId,
                new MSDKRet(211, 7),
                seqID);
    }
}
