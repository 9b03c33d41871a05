/*
 * Holds the parameters of a webview request as public fields, most tied to JSON keys through
 * JsonProp for the JsonSerializable base; the constructors start from nothing, a JSON string or a
 * JSONObject.
 */
package com.syrotro.gcloud.msdk.api.webview;

import com.syrotro.gcloud.msdk.tools.json.JsonProp;
import com.syrotro.gcloud.msdk.tools.json.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKWebViewReqInfo extends JsonSerializable {
    /**
     * Values for screenType; the no-argument constructor leaves it at the int default 0, which
     * matches none of them.
     */
    public static final int WEBVIEW_SCREEN_DEFAULT = 1;
    public static final int WEBVIEW_SCREEN_PORTRAIT = 2;
    public static final int WEBVIEW_SCREEN_LANDSCAPE = 3;

    @JsonProp("url")
    public String url;

    @JsonProp("screenType")
    public int screenType;

    @JsonProp("isBrowser")
    public boolean isBrowser;

    @JsonProp("isX5Close")
    public boolean isX5Close;

    /**
     * This field and isUseURLEncode carry no JsonProp, so unlike the others they declare no JSON
     * key.
     */
    public boolean isFullScreen;

    public boolean isUseURLEncode;

    @JsonProp("extraJson")
    public String extraJson;

    @Override
    public String toString() {
        return "MSDKWebViewReqInfo{" + "url=" + url + ", screenType='" + screenType + '\'' +
                ", isBrowser='" + isBrowser + '\'' + ", isX5Close='"  + isX5Close + '\'' +
                ", isFullScreen='" + isFullScreen + '\'' + ", isUseURLEncode='" + isUseURLEncode +
                '\'' +  ", extraJson='" + extraJson + '\'' +  ", isFullscreen='" + isFullScreen +
                '\'' +  '}';
    }

    public MSDKWebViewReqInfo() {
        super();
    }

    /**
     * The string goes unchanged to the base constructor, which is why this constructor declares
     * JSONException.
     */
    public MSDKWebViewReqInfo(String toJsonString) throws JSONException {
        super(toJsonString);
    }

    public MSDKWebViewReqInfo(JSONObject json) {
        super(json);
    }
}
