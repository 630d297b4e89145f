/*
 * Builds service_monitoring RUM events describing one HTTP call: the service name, URL, status,
 * latency, request and response sizes and the current network type go into the properties, where
 * the sampler looks up service_name.
 */
package com.obterex.sdk.rum.events;

import com.obterex.sdk.rum.NetworkChangeReceiver;

import org.json.JSONException;

public class RumServiceMonitoringEvent extends RumBaseEvent {

    /**
     * The shorter form records only the call itself, with no request ids or timestamps.
     */
    public RumServiceMonitoringEvent(String serviceName, String httpUrl, String httpStatus, int httpLatency, int requestSize, int responseSize) {
        super("service_monitoring");
        try {
            properties.put("service_name", serviceName);
            properties.put("http_url", httpUrl);
            properties.put("http_status", httpStatus);
            properties.put("http_latency", httpLatency);
            properties.put("request_size", requestSize);
            properties.put("response_size", responseSize);
            properties.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // overloaded constructor that takes in 5 more arguments about request
    public RumServiceMonitoringEvent(String serviceName, String httpUrl, String httpStatus, int httpLatency,
                                     int requestSize, int responseSize, String targetUserId, String requestId, String gameserverId,
                                     long requestTs, long receivedTs) {
        // Sets the same fields as the shorter constructor, then adds the target user, request id,
        // game server id and the request and receive times; a JSON error stops the additions at
        // that field and is only printed.
        super("service_monitoring");
        try {
            properties.put("service_name", serviceName);
            properties.put("http_url", httpUrl);
            properties.put("http_status", httpStatus);
            properties.put("http_latency", httpLatency);
            properties.put("request_size", requestSize);
            properties.put("response_size", responseSize);
            properties.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
            //request argument
            properties.put("target_user_id", targetUserId);
            properties.put("req_id",requestId);
            properties.put("gameserver_id", gameserverId);
            properties.put("request_ts", requestTs);
            properties.put("received_ts", receivedTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
