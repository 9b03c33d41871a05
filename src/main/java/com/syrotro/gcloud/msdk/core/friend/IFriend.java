package com.syrotro.gcloud.msdk.core.friend;

import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;

/**
 * A friend channel plug-in, loaded by name as com.syrotro.gcloud.msdk.friend.&lt;Channel&gt;Friend
 * with a (String seqID) constructor. Each call reports its result through IT.onPluginRetCallback.
 */
public interface IFriend
{
    void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerId);

    boolean isBackendSupported(int flag, int userType, String seqID);

    boolean needOpenid2Uid(int flag, MSDKFriendReqInfo reqInfo, String seqID);

    void queryFriends(String openid, int type, int flag, boolean bUserCash, String seqID, String accessToken);

    void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerId);

    void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerId);

    void share(MSDKFriendReqInfo reqInfo, String seqID, int observerId);
}
