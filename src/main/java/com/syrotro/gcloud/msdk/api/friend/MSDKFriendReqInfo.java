package com.syrotro.gcloud.msdk.api.friend;

/**
 * A share or message request. type 10000 is text (desc), 10002 is an image (imagePath: a local
 * file or a web URL); title is the chooser title.
 */
public class MSDKFriendReqInfo
{
    public int type;
    public String title;
    public String desc;
    public String imagePath;

    @Override
    public String toString()
    {
        return "{type=" + type + ", title=" + title + ", desc=" + desc + ", imagePath=" + imagePath + "}";
    }
}
