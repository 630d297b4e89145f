/*
 * Exposes the ObterexRum singleton to Unity. setRUMDefaultConfig passes the activity, credentials,
 * version, log server URL and threshold. Two traceServiceMonitoring overloads report a request's
 * service, URL, status, latency and sizes. The longer overload adds user, request and server
 * identifiers plus two long timestamps.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.util.Log;

import com.obterex.sdk.rum.ObterexRum;

public class ObterexRumWrapper {

    public static void setRUMDefaultConfig(Activity activity, String appId, String appKey, String appTag,
                                           String rumVersion, String logServerUrl, int threshold) {
        // Only appId and threshold are logged. The key, tag and server URL stay out of the log.
        Log.i("ObterexRumWrapper", "ObterexRumWrapper setRUMDefaultConfig appId = " + appId +
                "threshold = " + threshold);
        ObterexRum.getInstance().setRUMDefaultConfig(activity, appId, appKey, appTag,
                rumVersion, logServerUrl, threshold);
    }

    public static void traceServiceMonitoring(String serviceName, String httpUrl,
                                              String httpStatus, int httpLatency, int requestSize, int responseSize) {

        ObterexRum.getInstance().traceServiceMonitoring(serviceName, httpUrl, httpStatus,
                httpLatency, requestSize, responseSize);
    }

    public static void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency,
                                              int requestSize, int responseSize, String targetUserId, String requestId,
                                              String gameserverId, long requestTs, long receivedTs) {

        // requestTs and receivedTs are longs, while latency and sizes are ints. All values are
        // forwarded unchanged.
        ObterexRum.getInstance().traceServiceMonitoring(serviceName, httpUrl, httpStatus, httpLatency,
                requestSize, responseSize, targetUserId, requestId,
                gameserverId, requestTs, receivedTs);
    }


}
