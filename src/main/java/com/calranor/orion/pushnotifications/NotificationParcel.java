/*
 * Carries one notification's display settings between components, either as an Android Parcelable
 * or as a JSON string. These settings are the two texts, icons, color, sound, image, channel,
 * stickiness, priority and visibility. The Firebase service builds one from a received message and
 * stores the toJson output in the intent under the customisation key, and fromJson turns that
 * string back into an object. The short constructors and missing JSON keys fall back to empty
 * strings, not sticky, and priority and visibility 1.
 */
package com.calranor.orion.pushnotifications;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParcel implements Parcelable
{
    /**
     * These fallbacks are shared by the short constructors and fromJson; the Firebase service uses
     * the same literal 1 when a message omits priority or visibility.
     */
    private static int defaultPriority = 1;
    private static int defaultVisibility = 1;

    public String Title;
    public String Body;
    public String  SmallIcon;
    public String  LargeIcon;
    public String  Color;
    public String Sound;
    public String  ImageUrl;
    public String ChannelId;
    public boolean IsSticky;
    public int  Priority;
    public int  Visibility;

    public NotificationParcel(String title, String body)
    {
        Title = title;
        Body = body;
        SmallIcon = "";
        LargeIcon = "";
        Color = "";
        Sound = "";
        ImageUrl = "";
        ChannelId = "";
        IsSticky = false;
        Priority = defaultPriority;
        Visibility = defaultVisibility;
    }

    public NotificationParcel(String title, String body, String channelId)
    {
        Title = title;
        Body = body;
        SmallIcon = "";
        LargeIcon = "";
        Color = "";
        Sound = "";
        ImageUrl = "";
        ChannelId = channelId;
        IsSticky = false;
        Priority = defaultPriority;
        Visibility = defaultVisibility;
    }

    public NotificationParcel(String title, String body, String smallIcon, String largeIcon, String color, String sound, String imageUrl, String channelId, boolean isSticky, int priority, int visibility)
    {
        Title = title;
        Body = body;
        SmallIcon = smallIcon;
        LargeIcon = largeIcon;
        Color = color;
        Sound = sound;
        ImageUrl = imageUrl;
        ChannelId = channelId;
        IsSticky = isSticky;
        Priority = priority;
        Visibility = visibility;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding or reordering a field
     * must change both methods, or values shift into the wrong fields. IsSticky travels as an int,
     * and any nonzero value means true.
     */
    protected NotificationParcel(Parcel in)
    {
        Title = in.readString();
        Body = in.readString();
        SmallIcon = in.readString();
        LargeIcon = in.readString();
        Color = in.readString();
        Sound = in.readString();
        ImageUrl = in.readString();
        ChannelId = in.readString();
        IsSticky = in.readInt() != 0;
        Priority = in.readInt();
        Visibility = in.readInt();
    }

    /**
     * Parcel and Bundle use CREATOR to rebuild instances; newArray only allocates an empty array.
     */
    public static final Creator<NotificationParcel> CREATOR = new Creator<NotificationParcel>()
    {
        @Override
        public NotificationParcel createFromParcel(Parcel in)
        {
            return new NotificationParcel(in);
        }

        @Override
        public NotificationParcel[] newArray(int size)
        {
            return new NotificationParcel[size];
        }
    };

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(Title);
        dest.writeString(Body);
        dest.writeString(SmallIcon);
        dest.writeString(LargeIcon);
        dest.writeString(Color);
        dest.writeString(Sound);
        dest.writeString(ImageUrl);
        dest.writeString(ChannelId);
        dest.writeInt(IsSticky ? 1 : 0);
        dest.writeInt(Priority);
        dest.writeInt(Visibility);
    }

    /**
     * Each missing key takes the constructor default; for example, {"Title":"Hi"} gives title
     * "Hi", body "", not sticky and priority 1. Returns null when the string is not a valid JSON
     * object, so callers must check the result.
     */
    public static NotificationParcel fromJson(String json)
    {
        NotificationParcel output = null;
        try
        {
            JSONObject object = new JSONObject(json);
            output = new NotificationParcel(
                object.optString("Title", ""),
                object.optString("Body", ""),
                object.optString("SmallIcon", ""),
                object.optString("LargeIcon", ""),
                object.optString("Color", ""),
                object.optString("Sound", ""),
                object.optString("ImageUrl", ""),
                object.optString("ChannelId",""),
                object.optBoolean("IsSticky",false),
                object.optInt("Priority", defaultPriority),
                object.optInt("Visibility", defaultVisibility)
            );
        }
        catch (Exception ex)
        {
            Logger.logError("NotificationParcel: Failed to parse json to NotificationParcel.");
            ex.printStackTrace();
        }

        return output;
    }

    /**
     * Writes the same keys that fromJson reads, so fromJson(toJson(p)) restores the values. A null
     * string field is dropped, because JSONObject.put with null removes the key, and it comes back
     * as "".
     */
    public static String toJson(NotificationParcel nParcel)
    {
        JSONObject output = new JSONObject();
        try {
            output.put("Title", nParcel.Title);
            output.put("Body", nParcel.Body);
            output.put("SmallIcon", nParcel.SmallIcon);
            output.put("LargeIcon", nParcel.LargeIcon);
            output.put("Color", nParcel.Color);
            output.put("Sound", nParcel.Sound);
            output.put("ImageUrl", nParcel.ImageUrl);
            output.put("ChannelId",nParcel.ChannelId);
            output.put("IsSticky", nParcel.IsSticky);
            output.put("Priority", nParcel.Priority);
            output.put("Visibility", nParcel.Visibility);
        }
        catch (JSONException ex)
        {
            Logger.logError("NotificationParcel: Failed to parse NotificationParcel to json.");
            ex.printStackTrace();
        }

        // Returns the object as built so far, even if a put threw and stopped the sequence early.
        return output.toString();
    }
}
