/*
 * Turns an ExposureEvent into a signed protobuf POST and hands it to the shared HttpClient. report
 * builds the URL and encodes the event's parameter map into an ExposureGroup holding one Exposure.
 * It adds x-ak/x-et/x-es headers derived from the event key, and passes a callback that decodes
 * the server's CommonResp only to log it. One instance is shared process-wide through getInstance,
 * so its sender and logger are whatever the first caller supplied.
 */
package sdk.exposure.report;

import android.text.TextUtils;

import com.abc.sea.sdk.pbdata.report.Code;
import com.abc.sea.sdk.pbdata.report.CommonResp;
import com.abc.sea.sdk.pbdata.report.Device;
import com.abc.sea.sdk.pbdata.report.Exposure;
import com.abc.sea.sdk.pbdata.report.ExposureGroup;
import com.abc.sea.sdk.pbdata.report.ExposureType;
import com.squareup.wire.Message;

import sdk.exposure.core.common.event.BaseEvent;
import sdk.exposure.core.common.log.Logger;
import sdk.exposure.core.common.net.HttpClient;
import sdk.exposure.core.common.net.HttpMethod;
import sdk.exposure.core.common.net.HttpResult;
import sdk.exposure.core.common.net.callback.ResponseCallback;
import sdk.exposure.core.common.net.request.HttpRequest;
import sdk.exposure.core.common.net.response.HttpResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ExposureReportFetcher {
    private static final String TAG = "TAB.AbcExpReportFetcher";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ExposureReportFetcher instance;
    private final HttpClient sender;
    private final Logger logger;

    private ExposureReportFetcher(HttpClient sender, Logger logger) {
        this.sender = sender;
        this.logger = logger;
    }

    private byte[] buildPayload(BaseEvent event) {
        Map<String, String> params = event.getParams();
        // An event without parameters yields an empty body rather than an exception; the request
        // is still built and sent.
        if (params == null || params.isEmpty()) {
            return new byte[0];
        }
        // group_id and time must be numeric strings, because Long.valueOf throws
        // NumberFormatException on anything else, including a missing key. For example, time
        // "12345" becomes 12345L.
        Exposure exposure = new Exposure.Builder()
                .unit_id(params.get("unit_id"))
                .group_id(Long.valueOf(params.get("group_id")))
                .project_id(params.get("project_id"))
                .time(Long.valueOf(params.get("time")))
                .layer_key(params.get("layer_key"))
                .exp_key(params.get("exp_key"))
                .unit_type(params.get("unit_type"))
                .cluster_id(params.get("cluster_id"))
                .sdk_type(params.get("sdk_type"))
                .sdk_version(params.get("sdk_version"))
                .exposure_type(parseExposureType(params.get("exposure_type")))
                .device(new Device.Builder()
                        .project_version(params.get("project_version"))
                        .platform(params.get("platform"))
                        .os_model(params.get("os_model"))
                        .os_version(params.get("os_version"))
                        .build())
                .extra_data(new HashMap<String, String>())
                .build();
        // Even a single exposure is sent inside a group, wrapped in a one-element list.
        Message message = new ExposureGroup.Builder()
                .exposures(wrapExposure(exposure))
                .build();
        log("createReportParamsBytes: " + message);
        // Wire's encode produces the protobuf bytes used as the POST body.
        return message.encode();
    }

    private List<Exposure> wrapExposure(Exposure exposure) {
        List<Exposure> list = new ArrayList<>();
        list.add(exposure);
        return list;
    }

    private ConcurrentHashMap<String, String> buildHeaders(String key) {
        ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<>();
        // With no key the map stays empty, and HttpTransport.send then returns -1 without issuing
        // the request.
        if (TextUtils.isEmpty(key)) {
            return headers;
        }
        String ak = ReportUtils.deriveAccessKey(key);
        String et = String.valueOf(System.currentTimeMillis());
        // The signature covers key, access key and timestamp concatenated in that order. For
        // example, key "k", ak "a" and et "100" sign "ka100", so changing the order changes every
        // x-es value.
        String payload = key + ak + et;
        headers.put("x-ak", ak);
        headers.put("x-et", et);
        headers.put("x-es", ReportUtils.signature(payload));
        // credential headers are masked in the log
        log(String.format("report event: x-ak: %s, x-et:%s, x-es:%s", "***",
                et, "***"));
        return headers;
    }

    private String buildUrl(String baseUrl) {
        // An empty base URL falls back to the built-in endpoint; otherwise the path is appended as
        // is. Base "B" gives "B/v1/exposure_group/log", and a trailing slash on B yields a double
        // slash.
        if (TextUtils.isEmpty(baseUrl)) {
            return "https://report.exposure-service.example/v1/exposure_group/log";
        } else {
            return baseUrl + "/v1/exposure_group/log";
        }
    }

    private ExposureType parseExposureType(String value) {
        ExposureType type = ExposureType.EXPOSURE_TYPE_UNKNOWN;
        if (TextUtils.isEmpty(value)) {
            return type;
        }
        // Any value other than "1" or "2", e.g. "3", keeps EXPOSURE_TYPE_UNKNOWN.
        switch (value) {
            case "1":
                type = ExposureType.EXPOSURE_TYPE_AUTOMATIC;
                break;
            case "2":
                type = ExposureType.EXPOSURE_TYPE_MANUAL;
                break;
        }
        return type;
    }

    static ExposureReportFetcher getInstance(HttpClient sender, Logger logger) {
        // Arguments matter only on the first call; once the instance exists, later sender and
        // logger values are ignored.
        if (instance == null) {
            synchronized (ExposureReportFetcher.class) {
                if (instance == null) {
                    instance = new ExposureReportFetcher(sender, logger);
                }
            }
        }
        return instance;
    }

    protected void log(String msg) {
        if (logger == null) {
            return;
        }
        logger.debug(TAG, msg);
    }

    /**
     * Returns true once a non-null event has been passed on for sending; it neither waits for nor
     * reflects the server's answer.
     */
    boolean report(ExposureEvent event) {
        if (event == null) {
            return false;
        }
        String baseUrl = event.getBaseUrl();
        HttpRequest request = new HttpRequest.Builder()
                .setMethod(HttpMethod.POST)
                .setUrl(buildUrl(baseUrl))
                .setBody(buildPayload(event))
                .setHeaders(buildHeaders(event.getKey()))
                .setConnectTimeout(15)
                .setReadTimeout(15)
                .setWriteTimeout(15)
                .build();
        log("report----- " + buildUrl(baseUrl));
        // The callback runs when the transport finishes. It only logs the decoded code and
        // message, using ResponseParser's defaults when the body is missing or cannot be decoded.
        sendRequest(request, new ResponseCallback() {
            @Override
            public void onResult(HttpResult result, HttpResponse httpBytesResponse) {
                CommonResp response = ResponseParser.parseResponse(httpBytesResponse);
                Code reportCode = ResponseParser.getCode(response);
                String reportMsg = ResponseParser.getMessage(response);
                log(String.format("reportCode: %s, reportMsg: %s", reportCode, reportMsg));
            }
        });
        return true;
    }

    protected long sendRequest(HttpRequest request, ResponseCallback callback) {
        // -1 signals that nothing was sent.
        if (sender == null || request == null) {
            log("sendBytesRequestWithBytesResponse" + "-----" + "return by bytesRequest null");
            return -1;
        }
        return sender.send(request, callback);
    }
}
