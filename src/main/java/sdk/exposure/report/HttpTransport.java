/*
 * Runs HttpRequest objects over OkHttp. send turns a request into an OkHttp POST with a protobuf
 * body, the three signing headers and per-request timeouts. It records the callback in
 * pendingCalls, keyed by the Call, and queues a CallTask on the CallbackExecutor. The task
 * executes the call synchronously on that executor's thread, removes the callback, and delivers an
 * HttpResult plus the raw body bytes.
 */
package sdk.exposure.report;

import sdk.exposure.core.common.executor.CallbackExecutor;
import sdk.exposure.core.common.net.HttpClient;
import sdk.exposure.core.common.net.HttpResult;
import sdk.exposure.core.common.net.callback.ResponseCallback;
import sdk.exposure.core.common.net.request.HttpRequest;
import sdk.exposure.core.common.net.response.HttpResponse;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class HttpTransport implements HttpClient {
    private final CallbackExecutor callbackExecutor;
    private final OkHttpClient client;
    /**
     * Weak keys let an abandoned Call and its callback be collected. The synchronized wrapper is
     * needed because send and CallTask touch the map from different threads.
     */
    private final Map<Call, ResponseCallback> pendingCalls = Collections.synchronizedMap(new WeakHashMap<Call, ResponseCallback>
            ());

    HttpTransport(CallbackExecutor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
        // Base client; send derives per-request clients from it with newBuilder, and those share
        // its connection pool and dispatcher.
        client = new OkHttpClient.Builder().build();
    }

    private static int getStatusCode(Response response) {
        if (response == null) {
            return -1;
        }
        return response.code();
    }

    private static boolean isSuccess(Response response) {
        // Only exactly 200 counts as success, so 201 or 204 are reported as failures.
        return getStatusCode(response) == 200;
    }

    private static HttpResponse parseBody(Response response) {
        if (response == null) {
            return null;
        }
        // A failed body read leaves the bytes null, and ResponseParser then yields a null
        // CommonResp.
        byte[] result = null;
        try {
            result = response.body().bytes();
        } catch (Exception ignore) {
        }
        return new HttpResponse.Builder().setBytes(result).build();
    }

    private static HttpResult toResult(Response response) {
        if (isSuccess(response)) {
            return new HttpResult.Builder().setCode(1)
                    .setMessage("Success")
                    .build();
        } else {
            // A null response, meaning the call threw, gives status code -1 here.
            return new HttpResult.Builder().setCode(-1)
                    .setMessage("Fail")
                    .setStatusCode(getStatusCode(response))
                    .setErrorType("unknown")
                    .build();
        }
    }

    @Override
    public long send(HttpRequest request, ResponseCallback callback) {
        if (request == null) {
            return -1L;
        }
        // Missing values fall back to an empty URL, an empty body and 15-second timeouts.
        String url = ReportUtils.stringOrDefault(request.getUrl(), "");
        byte[] body = ReportUtils.bytesOrDefault(request.getBody(), new byte[0]);
        int connectTimeout = ReportUtils.intOrDefault(request.getConnectTimeout(), 15);
        int readTimeout = ReportUtils.intOrDefault(request.getReadTimeout(), 15);
        int writeTimeout = ReportUtils.intOrDefault(request.getWriteTimeout(), 15);
        RequestBody bodyObject = RequestBody.create(MediaType.parse("application/proto"), body);
        ConcurrentHashMap<String, String> headers = request.getHeaders();
        // Requests without headers are dropped before any call is made; ExposureReportFetcher
        // produces no headers when the event key is empty.
        if (headers == null || headers.isEmpty()) {
            return -1L;
        }
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // Only these three headers are copied from the map; any other entries are not sent.
        builder.addHeader("x-ak",headers.get("x-ak"));
        builder.addHeader("x-et",headers.get("x-et"));
        builder.addHeader("x-es",headers.get("x-es"));
        builder.post(bodyObject);
        Request okRequest = builder.build();
        // Timeouts are set on a derived client because OkHttp configures them per client, not per
        // request.
        OkHttpClient.Builder clientBuilder = client.newBuilder();
        clientBuilder.connectTimeout(connectTimeout, TimeUnit.SECONDS);
        clientBuilder.readTimeout(readTimeout, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(writeTimeout, TimeUnit.SECONDS);
        OkHttpClient newClient = clientBuilder.build();
        Call call = newClient.newCall(okRequest);
        // The callback must be registered before the task is queued, since the task looks it up
        // when the call finishes.
        pendingCalls.put(call, callback);
        callbackExecutor.execute(new CallTask(this, call));
        return -1;
    }

    private static class CallTask extends SoftRefTask<HttpTransport> {
        private final Call call;

        private CallTask(HttpTransport transport, Call call) {
            super(transport);
            this.call = call;
        }

        @Override
        public void run() {
            // The transport is held softly; if it has been reclaimed, the call never runs and no
            // callback fires.
            HttpTransport transport = getTarget();
            if (transport == null) {
                return;
            }
            Response response = null;
            try {
                // Network or I/O failures leave response null, which becomes a Fail result with
                // status -1 and a null body.
                response = call.execute();
            } catch (Exception ignore) {
            }
            // remove rather than get, so each callback fires at most once and finished calls leave
            // the map.
            ResponseCallback callback = transport.pendingCalls.remove(call);
            if (callback == null) {
                return;
            }
            callback.onResult(toResult(response), parseBody(response));
        }
    }
}
