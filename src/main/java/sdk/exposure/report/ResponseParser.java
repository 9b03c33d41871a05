/*
 * Decodes a server reply into a protobuf CommonResp and reads its code and message. Every missing
 * or malformed piece is replaced with a default, so callers never get null from the getters.
 */
package sdk.exposure.report;

import android.text.TextUtils;

import com.abc.sea.sdk.pbdata.report.Code;
import com.abc.sea.sdk.pbdata.report.CommonResp;

import sdk.exposure.core.common.net.response.HttpResponse;

final class ResponseParser {
    /**
     * Takes Object so any response can be passed. Anything that is not an HttpResponse, a null
     * byte array, or bytes Wire cannot decode gives null.
     */
    static CommonResp parseResponse(Object object) {
        if (!(object instanceof HttpResponse)) {
            return null;
        }
        HttpResponse response = (HttpResponse) object;
        byte[] bytes = response.getBytes();
        if (bytes == null) {
            return null;
        }
        try {
            return CommonResp.ADAPTER.decode(bytes);
        } catch (Exception ignore) {
        }
        return null;
    }

    static Code getCode(CommonResp response) {
        // A null response or an unset code gives CommonResp.DEFAULT_CODE.
        if (response == null || response.code == null) {
            return CommonResp.DEFAULT_CODE;
        }
        return response.code;
    }

    static String getMessage(CommonResp response) {
        // A null or empty message becomes "", so callers can format it without a null check.
        if (response == null || TextUtils.isEmpty(response.message)) {
            return "";
        }
        return response.message;
    }
}
