/*
 * Shares text or images through Android's system chooser and serves as the base for app-specific
 * sharers, which override onIntentChooser to adjust the intent. share validates the request and
 * then dispatches: type 10000 goes to systemShareText, and type 10002 goes to systemShareLocalImg
 * for a file path. For a web URL, type 10002 goes to dealNetImg, which downloads the bitmap,
 * writes it to a fixed temp PNG and passes that file on to systemShareLocalImg. Results reach the
 * observer under method id 211. The other friend operations report code 7, and the capability
 * queries return false.
 */
package com.syrotro.gcloud.msdk.friend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Patterns;

import androidx.core.content.FileProvider;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.syrotro.gcloud.msdk.api.friend.MSDKFriendRet;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;
import com.syrotro.gcloud.msdk.core.friend.IFriend;
import com.syrotro.gcloud.msdk.tools.IT;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemFriend implements IFriend
{
    /**
     * Every downloaded image is written to this same file name, so each network share replaces the
     * previous temp file.
     */
    private static final String MSDKSystemShareFileName = "MSDKSystmShareTemp.png";
    /**
     * Appended to the application package name to form the FileProvider authority used in
     * systemShareLocalImg.
     */
    private static final String MSDK_SYSTEM_FILE_PROVIDER = ".system.provider";
    private final String SYSTEM_FRIEND_REPORT_TYPE = "SystemFriend";

    public SystemFriend(String seqID)
    {
        MSDKLog.d("[ " + seqID + " ] SystemFriend initialize");
    }

    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerId)
    {
        MSDKLog.d("[ " + seqID + " ] System addFriend is not support");
        IT.onPluginRetCallback(
                observerId,
                new MSDKRet(214, 7),
                seqID);
    }

    /**
     * Fetches a remote image asynchronously. IT.queryBitmap calls onNotify with a map looked up by
     * the requested path, or calls onResult with an error. The final parameters are captured by
     * that anonymous callback.
     */
    public void dealNetImg(final MSDKFriendReqInfo reqInfo, final int observerId, final String seqID)
    {
        MSDKLog.d("[ " + seqID + " ] dealNetImg with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        // Code 17 is reported and the download never starts when there is no activity to share
        // from.
        if(null == MSDKPlatform.getActivity()){
            MSDKLog.d("[ " + seqID + " ] dealNetImg failed, execute MSDKPlatform.initialize() first!");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 17, -1), seqID);
            return;
        }

        IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {
            // 请求成功
            @Override
            public void onNotify(HashMap<String, Bitmap> result) {
                // An empty map, or one with no bitmap for the requested path, counts as a failed
                // download with code 11.
                if (IT.isEmpty(result) || result.get(reqInfo.imagePath) == null) {
                    MSDKLog.e("[ " + seqID + " ] failed to deal image : " + reqInfo.imagePath);
                    IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "failed to deal image"), seqID);
                    return;
                }

                FileOutputStream fos = null;
                try {
                    Bitmap bitmap = result.get(reqInfo.imagePath);
                    File dir = IT.getStoragePath(MSDKPlatform.getActivity(), "system-share");
                    // A null directory means no storage location is available, and it is reported
                    // as code 3.
                    if (dir == null) {
                        MSDKLog.e("[ " + seqID + " ] failed to save image : " + reqInfo.imagePath);
                        IT.onPluginRetCallback(observerId, new MSDKRet(211, 3, -1, "failed to save image"), seqID);
                        return;
                    }
                    File shareFile = new File(dir, MSDKSystemShareFileName);
                    // Any image left over from an earlier share is removed before the new one is
                    // written.
                    if (shareFile.exists()) {
                        shareFile.delete();
                    }
                    fos = new FileOutputStream(shareFile);
                    // PNG is lossless, so the quality argument of 100 is ignored; a false return
                    // means the bitmap was not written.
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        MSDKLog.e("[ " + seqID + " ] failed to save bitmap");
                        IT.onPluginRetCallback(observerId, new MSDKRet(211, 3, -1, "failed to save bitmap"), seqID);
                        return;
                    }

                    // The caller's request is changed in place to point at the local file, so the
                    // local-image path can share it unchanged.
                    reqInfo.imagePath = shareFile.getAbsolutePath();
                    systemShareLocalImg(reqInfo, observerId, seqID);
                } catch (Exception e) {
                    MSDKLog.e("[ " + seqID + " ] failed to compress bitmap : " + e.getMessage());
                    IT.onPluginRetCallback(observerId, new MSDKRet(211, 3, -1, "failed to compress bitmap"), seqID);
                } finally {
                    // The stream is closed on every exit from the try, including the early
                    // returns; any close error is only logged.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        MSDKLog.e("close output stream error : " + e.getMessage());
                    }
                }
            }

            // 请求失败
            @Override
            public void onResult(MSDKRet retObj) {
                MSDKLog.d("[ " + seqID + " ] queryBitmap onResult : " + retObj.toString());
                // The download error is relabelled with the share method id before it goes to the
                // observer.
                retObj.methodNameID = 211;
                IT.onPluginRetCallback(observerId, retObj, seqID);
            }
        }, reqInfo.imagePath);
    }

    @Override
    public   boolean isBackendSupported(int flag, int userType, String seqID){
        MSDKLog.d("[ " + seqID + " ] SystemFriend isBackendSupported returns false");
        return false;
    }

    @Override
    public boolean needOpenid2Uid(int flag, MSDKFriendReqInfo reqInfo, String seqID){
        MSDKLog.d("[ " + seqID + " ] SystemFriend needOpenid2Uid returns false");
        return false;
    }

    /**
     * Hook for subclasses, called after the intent's type and extras are set and before the
     * chooser is built; the base version only logs.
     */
    protected void onIntentChooser(Intent intent) {
        MSDKLog.d("System onIntentChooser");
    }

    @Override
    public void queryFriends(String openid, int type, int flag, boolean bUserCash, String seqID, String accessToken)
    {
        MSDKLog.d("[ " + seqID + " ] System queryFriends is not support");
        MSDKRet callBackInfo = null;
        try {
            callBackInfo = new MSDKFriendRet(new JSONObject());
            callBackInfo.retCode = 7;
            callBackInfo.retMsg = IT.getRetMsg(7);
            callBackInfo.methodNameID = 213;
        } catch (JSONException e) {
            MSDKLog.e("[ " + seqID + " ] queryFriends json exception:"+ e.getMessage());
        }

        // With no observerId available, the result goes to the fixed id 202.
        IT.onPluginRetCallback(
                202,
                callBackInfo,
                seqID);
    }

    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerId)
    {
        MSDKLog.d("[ " + seqID + " ] System sendMessage is not support");
        IT.onPluginRetCallback(
                observerId,
                new MSDKRet(212, 7),
                seqID);
    }

    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerId)
    {
        MSDKLog.d("[ " + seqID + " ] System sendToGameCenter is not support");
        IT.onPluginRetCallback(
                observerId,
                new MSDKRet(215, 7),
                seqID);
    }

    @Override
    public void share(MSDKFriendReqInfo reqInfo, String seqID, int observerId) {
        // This check has to come before the log below, which calls reqInfo.toString().
        if(null == reqInfo)
        {
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "execute MSDKPlatform.initialize() first"), seqID);
            MSDKLog.e("[ " + seqID + " ] System share failed, reqInfo is null");
            return;
        }

        MSDKLog.d("[ " + seqID + " ] System share with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        if (null == MSDKPlatform.getActivity()) {
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 17, -1, "execute MSDKPlatform.initialize() first"), seqID);
            MSDKLog.e("[ " + seqID + " ] System share failed, execute MSDKPlatform.initialize() first");
            return;
        }

        // Empty content is rejected per type before dispatch; other types go on to the default
        // branch of the switch.
        if (10000 == reqInfo.type && IT.isEmpty(reqInfo.desc)) {
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "System share text failed, reqInfo.desc is null"), seqID);
            MSDKLog.e("[ " + seqID + " ] System share text failed, reqInfo.desc is null");
            return;
        }

        if (10002 == reqInfo.type && IT.isEmpty(reqInfo.imagePath)) {
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "System share image failed, reqInfo.imagePath is null"), seqID);
            MSDKLog.e("[ " + seqID + " ] System share image failed, reqInfo.imagePath is null");
            return;
        }

        // The report log below runs for every dispatched type, unsupported ones included.
        // dealNetImg's result comes later through its callback.
        switch (reqInfo.type) {
            case 10000:
                systemShareText(reqInfo, observerId, seqID);
                break;
            case 10002:
                if (Patterns.WEB_URL.matcher(reqInfo.imagePath).matches()) {
                    dealNetImg(reqInfo, observerId, seqID);
                } else {
                    systemShareLocalImg(reqInfo, observerId, seqID);
                }
                break;
            default:
                IT.onPluginRetCallback(observerId, new MSDKRet(211, 7, -1, "share type is not support"), seqID);
                MSDKLog.e("[ " + seqID + " ] System share type = " + reqInfo.type + " is not support ");
                break;
        }

        // 上报数据
        IT.reportLog(SYSTEM_FRIEND_REPORT_TYPE, seqID, "{\"method\":\"share\"}");
    }

    public void systemShareLocalImg(MSDKFriendReqInfo reqInfo, int observerId, String seqID)
    {
        MSDKLog.d("[ " + seqID + " ] systemShareLocalImg with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/*");

        // Runs before the file check, so a subclass such as the Instagram sharer narrows the
        // intent before any validation.
        onIntentChooser(intent);

        // Both direct local paths and the temp file written by dealNetImg arrive here, so the
        // file's existence is checked in one place.
        File imgFile = new File(reqInfo.imagePath);
        if (!imgFile.exists()) {
            MSDKLog.e("[ " + seqID + " ] systemShareImg failed, imagePath : " + imgFile.getAbsolutePath() + " is not exist");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "imagePath is not exist"), seqID);
            return;
        }

        Uri uri = null;
        // From API 23, a content URI is built through FileProvider. Below that, a file:// URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The authority is the app package name plus .system.provider.
            // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
            // provider's configured paths.
            String authority = MSDKPlatform.getActivity().getApplication().getPackageName() + MSDK_SYSTEM_FILE_PROVIDER;
            MSDKLog.d("[ " + seqID + " ] providerAuth path : " + authority);
            uri = FileProvider.getUriForFile(MSDKPlatform.getActivity(), authority, imgFile);

        }
        else uri = Uri.fromFile(imgFile);
        // A null uri is reported as code 11 before any intent is started.
        if (uri == null) {
            MSDKLog.e("[ " + seqID + " ] systemShareImg failed, uri is null");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "uri is null"), seqID);
            return;
        }

        MSDKLog.d("[ " + seqID + " ]" + "imagePath is : " + reqInfo.imagePath + " and " + "uri is : " + uri);

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Gives the receiving app read access to the shared URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Activity activity = MSDKPlatform.getActivity();
        if (activity != null) {
            // A null title becomes an empty chooser title. Success is reported once the chooser
            // opens, not after a target app finishes.
            activity.startActivity(Intent.createChooser(intent, reqInfo.title == null ? "" : reqInfo.title));
            MSDKLog.d("[ " + seqID + " ] systemShareImg success ");
            // 返回调试结果
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 0, -1), seqID);
        } else {
            MSDKLog.e("[ " + seqID + " ] systemShareImg failed, execute MSDKPlatform.initialize() first!");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 17, -1), seqID);
        }
    }

    public void systemShareText(MSDKFriendReqInfo reqInfo, int observerId, String seqID)
    {
        MSDKLog.d("[ " + seqID + " ] systemShareText with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The text comes from reqInfo.desc, which share has already checked is not empty when the
        // call goes through it.
        intent.putExtra(Intent.EXTRA_TEXT, reqInfo.desc);

        // Subclasses can change the text intent here too, for example by pinning it to one
        // package.
        onIntentChooser(intent);

        Activity activity = MSDKPlatform.getActivity();
        if (activity != null) {
            // Code 0 is reported right after the chooser opens; what the user picks afterward is
            // not tracked.
            activity.startActivity(Intent.createChooser(intent, reqInfo.title == null ? "" : reqInfo.title));
            MSDKLog.d("[ " + seqID + " ] systemShareText success ");
            // 返回调试结果
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 0, -1), seqID);

        } else {
            MSDKLog.e("[ " + seqID + " ] systemShareText failed, execute MSDKPlatform.initialize() first!");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 17, -1), seqID);
        }
    }
}
