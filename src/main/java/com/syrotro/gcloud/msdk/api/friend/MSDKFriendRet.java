package com.syrotro.gcloud.msdk.api.friend;

import com.syrotro.gcloud.msdk.api.MSDKRet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a friend query, read from its JSON form.
 */
public class MSDKFriendRet extends MSDKRet
{
    public MSDKFriendRet(JSONObject json) throws JSONException
    {
        super(json.optInt("methodNameID"), json.optInt("retCode"), json.optInt("thirdCode", -1), json.optString("thirdMsg"));
    }
}
