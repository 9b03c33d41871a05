/*
 * Bridges plugin calls to the AppsFlyer SDK. Each public method takes a JSON string and a sequence
 * id, and reports its outcome through IT.onPluginRetCallback under 1301 with that sequence id, so
 * callers match replies by sequence id. Every SDK call needs INTLSDK.getActivity() to be non-null:
 * without it, logEvent, logInvite and link generation answer with code 9999, and the UID lookup
 * answers with code 3. Link generation is asynchronous. generateInviteLinkUrl starts it, and the
 * LinkGenerator listener sends the callback later. reportOneLinkGeneratingResponse then sends an
 * analytics event built from the same link parameters.
 */
package com.fenvitix.extend;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.analytics.INTLAnalytics;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.extend.INTLExtendResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerExtend {

    public AppsFlyerExtend(String seqID) {
        INTLLog.i("[ " + seqID + "] AppsFlyerExtend initialize");
    }


    /**
     * 生成 AppsFlyer 邀请链接，结果通过插件回调返回
     * jsonStringParams {
     * "campaign": "campaignvalue",
     * "channel": "channelvalue",
     * "otherparam": "othervalue",
     * ...
     * }
     */
    public String generateInviteLinkUrl(String jsonStringParams, String seqID) {
        INTLLog.i("[ " + seqID + "] AppsFlyerExtend generateInviteLinkUrl paramsJson : " + jsonStringParams);
        // Returns "" at once, so the link or the error reaches the caller only through the
        // callback that generateInviteUrl sends later with this seqID.
        generateInviteUrl(jsonStringParams, seqID);
        return "";
    }

    public String getAppsFlyerUID(String paramsJson, String seqID) {
        INTLLog.i("[ " + seqID + "] AppsFlyerExtend getAppsFlyerUID");

        String uuid = "";

        Activity activity = INTLSDK.getActivity();

        if (activity !=null) {
            uuid = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
        } else {
            INTLLog.e("getAppsFlyerUID error, INTLSDK.getActivity() is null");
        }

        if (uuid == null) {
            uuid = "";
        }

        // Example: a UID of "abc" gives code 0 with ret_msg_ "abc". No activity, a null answer or
        // an empty answer all give code 3 with an empty message.
        int ret_code = (uuid.isEmpty() ? 3 : 0);

        INTLResult ret = new INTLExtendResult(1301, ret_code, "AppsFlyer", "getAppsFlyerUID");
        ret.ret_msg_ = uuid;
        // The UID is both sent through the callback and returned, so synchronous and callback
        // callers see the same value.
        IT.onPluginRetCallback(1301, ret, seqID);
        return uuid;
    }

    public String logEvent(String jsonStringParams, String seqID) {
        // The result is 0 (9999 with no activity) and echoes the raw params, whether or not they
        // parse.
        INTLResult ret = new INTLExtendResult(1301, 0, "AppsFlyer", "logEvent");
        ret.ret_msg_ = jsonStringParams;

        INTLLog.i("[ " + seqID + "] AppsFlyerExtend logEvent paramsJson : " + jsonStringParams);

        // Every value is stored in its string form via optString, so {"price":9.99} becomes "9.99"
        // in the map.
        Map<String, Object> eventValuesMap = new HashMap<>();
        try {
            // json转map
            JSONObject eventJson = new JSONObject(jsonStringParams);

            Iterator<String> it = eventJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = eventJson.optString(key);
                eventValuesMap.put(key, value);
            }
        } catch (JSONException e) {
            // A parse failure leaves the map empty, and the event is still logged below with no
            // values.
            INTLLog.i("appsFlyerLogEvent JSONException : " + e);
        }


        if (INTLSDK.getActivity() == null) {
            INTLLog.e("logEvent error, INTLSDK.getActivity() is null");
            ret.ret_code_ = 9999;
            IT.onPluginRetCallback(1301, ret, seqID);
            return null;
        }
        Context context = INTLSDK.getActivity().getApplicationContext();

        // The event name is fixed as "af_purchase"; the JSON only supplies its values.
        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", eventValuesMap);

        IT.onPluginRetCallback(1301, ret, seqID);
        return null;
    }

    public String logInvite(String jsonStringParams, String seqID) {
        INTLResult ret = new INTLExtendResult(1301, 0, "AppsFlyer", "logInvite");
        ret.ret_msg_ = jsonStringParams;

        INTLLog.i("[ " + seqID + "] AppsFlyerExtend logInvite paramsJson : " + jsonStringParams);

        // Both stay "" if the JSON does not parse, and optString also gives "" for an absent key,
        // so the SDK call gets strings rather than null.
        String channel = "";
        String referrer = "";

        try {
            JSONObject jsonObject = new JSONObject(jsonStringParams);
            // 查找 channel
            channel = jsonObject.optString("channel");

            referrer = jsonObject.optString("referrerId");

        } catch (JSONException e) {
            INTLLog.i("generateInviteUrl JSONException : " + e);
        }

        // The map always carries the single key referrerId, even when its value is empty.
        Map<String, String> referrerIdMap = new HashMap<>();
        referrerIdMap.put("referrerId", referrer);

        if (INTLSDK.getActivity() == null) {
            INTLLog.e("logInvite error, INTLSDK.getActivity() is null");
            ret.ret_code_ = 9999;
            IT.onPluginRetCallback(1301, ret, seqID);
            return null;
        }
        Context context = INTLSDK.getActivity().getApplicationContext();

        ShareInviteHelper.logInvite(context, channel, referrerIdMap);

        IT.onPluginRetCallback(1301, ret, seqID);
        return null;
    }


    /**
     * Builds the link parameters in two parallel forms. The LinkGenerator sends them to AppsFlyer,
     * and linkParamsJson feeds the analytics event after the response.
     */
    private void generateInviteUrl(final String jsonStringParams, final String seqID) {
        String campaign = "";
        String channel = "";

        // No link can be made without a context: the caller gets an error, as for a failed link.
        if (INTLSDK.getActivity() == null) {
            INTLLog.e("generateInviteUrl error, INTLSDK.getActivity() is null");
            IT.onPluginRetCallback(1301, new INTLExtendResult(1301, 9999, "AppsFlyer", "generateInviteLinkUrl"), seqID);
            return;
        }
        Context context = INTLSDK.getActivity().getApplicationContext();

        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(context);

        // Declared final so the anonymous listener can still read it after this method has
        // returned.
        final JSONObject linkParamsJson = new JSONObject();

        try {
            JSONObject jsonObject = new JSONObject(jsonStringParams);
            // 查找 campaign
            campaign = jsonObject.optString("campaign");
            // 查找 channel
            channel = jsonObject.optString("channel");

            // 获取所有键
            Iterator<String> keys = jsonObject.keys();

            // 打印所有键和对应的值
            while (keys.hasNext()) {
                try {
                    String key = keys.next();
                    String value = jsonObject.optString(key);
                    INTLLog.i("Parameter for generateInviteUrl:" + key + "=" + value);
                    // Only keys exactly equal to "campaign" or "channel" are kept off the link,
                    // because those go through setCampaign and setChannel below; the renaming
                    // below is case-insensitive. Example:
                    // {"campaign":"c1","Channel":"x","ref":"7"} adds Channel=x and ref=7 to the
                    // link and sets campaign to c1 and channel to "". It records Campaign, Channel
                    // and ref in linkParamsJson.
                    if (!"campaign".equals(key) &&
                            !"channel".equals(key)) {
                        linkGenerator.addParameter(key, value);
                    }

                    if ("channel".equals(key.toLowerCase())) {
                        key = "Channel";
                    } else if ("campaign".equals(key.toLowerCase())) {
                        key = "Campaign";
                    }

                    linkParamsJson.put(key, value);
                } catch (Exception e) {
                    // An error on one key stops the loop, and the entries already added are kept.
                    break;
                }
            }

            {
                // These identity parameters are added only if the JSON parsed. After a parse
                // failure they are skipped and campaign and channel stay empty, yet the link is
                // still requested.
                String uid = "";
                Activity activity = INTLSDK.getActivity();

                // The activity is read again here, and a null only leaves the uid empty instead of
                // stopping.
                if (activity == null) {
                    INTLLog.e("getAppsFlyerUID error, INTLSDK.getActivity() is null");
                } else {
                    uid = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
                }

                if (uid == null) {
                    uid = "";
                }

                linkGenerator.addParameter("deep_link_sub10", uid);

                // The guest id is fetched under a fresh sequence id rather than the caller's
                // seqID. The same value goes into both deep_link_sub9 and af_sub2, as the uid does
                // into deep_link_sub10 and af_sub3.
                final String guestId = IT.getGuestId(IT.createSequenceId());
                linkGenerator.addParameter("deep_link_sub9", guestId);

                linkParamsJson.put("deep_link_sub10", uid);
                linkParamsJson.put("deep_link_sub9", guestId);

                // The openid comes from the current auth result, and a null is replaced by "", as
                // with the uid.
                String openId = INTLAuth.getAuthResult().openid_;
                if (openId == null) {
                    openId = "";
                }

                linkGenerator.addParameter("af_sub1", openId);
                linkGenerator.addParameter("af_sub2", guestId);
                linkGenerator.addParameter("af_sub3", uid);

                linkParamsJson.put("af_sub1", openId);
                linkParamsJson.put("af_sub2", guestId);
                linkParamsJson.put("af_sub3", uid);
            }
        } catch (JSONException e) {
            INTLLog.i("generateInviteUrl JSONException : " + e);
        }
        // Also runs after a parse failure, in which case both are set to "".
        linkGenerator.setCampaign(campaign);
        linkGenerator.setChannel(channel);

        INTLLog.i("Link params:" + linkGenerator.getUserParams().toString());

        // The listener runs later; it captures seqID and linkParamsJson so the reply and the event
        // match this request.
        linkGenerator.generateLink(context, new LinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String link) {
                INTLLog.i("Share invite link: " + link);
                INTLResult ret = new INTLExtendResult(1301, 0, "AppsFlyer", "generateInviteLinkUrl");
                // An empty or null link is answered with code 3, and the analytics event counts it
                // as a failure.
                if (TextUtils.isEmpty(link)) {
                    INTLLog.i("[INTLExtendAppsFlyer] " + "appsFlyer Invite link url is nil");
                    ret.ret_code_ = 3;
                }
                ret.ret_msg_ = link;
                IT.onPluginRetCallback(1301, ret, seqID);

                // Sent after the plugin callback. Code 0 decides both the result value and whether
                // the link is stored in the event.
                reportOneLinkGeneratingResponse(ret.ret_code_ == 0, link, linkParamsJson);
            }

            @Override
            public void onResponseError(String error) {
                INTLLog.i("onResponseError called : " + error);

                INTLResult ret = new INTLExtendResult(1301, 9999, "AppsFlyer", "generateInviteLinkUrl");
                ret.ret_msg_ = error;
                IT.onPluginRetCallback(1301, ret, seqID);

                // The error text reaches the caller in ret_msg_. The event keeps the link only on
                // success, so the error text is not stored there.
                reportOneLinkGeneratingResponse(false, error, linkParamsJson);
            }
        });
    }

    /**
     * Copies each link parameter into the event as a string, then adds the link and result "11" on
     * success, or result "12" otherwise. It reports the event as UADeeplink.
     */
    private void reportOneLinkGeneratingResponse(boolean success, String oneLink, JSONObject oneLinkParams) {
        if (oneLinkParams != null) {
            HashMap<String, String> event = new HashMap<>(oneLinkParams.length());

            Iterator<String> it = oneLinkParams.keys();
            while (it.hasNext()) {
                String key = it.next();
                event.put(key, oneLinkParams.optString(key));
            }

            if (success) {
                event.put("af_one_link_generated", oneLink);
                event.put("Deeplink_result", "11");
            } else {
                event.put("Deeplink_result", "12");
            }

            INTLAnalytics.reportAFDeepLinkEvent("UADeeplink", event, "");
        }
    }
}
