/*
 * Restricts the system share flow to the Instagram app. The share path is inherited from
 * SystemFriend, and this class's onIntentChooser hook pins the intent to the Instagram package.
 * When the package check config is on, which is the default, share first stops with an error
 * result if the app is not installed.
 */
package com.syrotro.gcloud.msdk.friend;

import android.content.Intent;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKDeviceInfo;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

public class InstagramFriend extends SystemFriend
{
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    private static final String ENABLE_PACKAGE_CHECK = "ENABLE_PACKAGE_CHECK";

    public InstagramFriend(String seqID)
    {
        super(seqID);
    }

    @Override
    protected void onIntentChooser(Intent intent)
    {
        // The base class calls this after the intent's type and extras are set, and setPackage
        // limits the chooser to Instagram's handlers.
        super.onIntentChooser(intent);
        // 指定包名
        intent.setPackage(INSTAGRAM_PACKAGE_NAME);
    }

    @Override
    public void share(MSDKFriendReqInfo reqInfo, String seqID, int observerId)
    {
        // 检查安装包开关
        if (IT.getConfig(ENABLE_PACKAGE_CHECK, true) &&
                !MSDKDeviceInfo.isAppInstalled(MSDKPlatform.getActivity(), INSTAGRAM_PACKAGE_NAME)) {
            // Reports share method id 211 with code 15 and never reaches the base share.
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 15, -1, ""), seqID);
            return;
        }

        // The base class does its own validation and reports its own result, so the log below runs
        // even when that validation fails.
        super.share(reqInfo, seqID, observerId);

        MSDKLog.d("Instagram share message finish");
    }
}
