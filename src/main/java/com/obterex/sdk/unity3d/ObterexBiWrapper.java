/*
 * Exposes three static analytics entry points. traceEvent and traceAction hand events to the
 * ObterexBi singleton. traceLog builds a signed URL from the tag, key and server URL held in
 * static fields on ObterexSdk. It then queues a string request with NetworkUtils and logs either
 * the response or the error.
 */
package com.obterex.sdk.unity3d;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBiWrapper {

    public static void traceEvent(String eventName, String eventProperties) {
        try {
            // eventProperties must be a JSON object string such as {"level":3}. Any parse failure
            // drops the whole event before ObterexBi sees it.
            JSONObject propertiesObj = new JSONObject(eventProperties);
            ObterexBi.getInstance().traceEvent(eventName, propertiesObj);
        } catch (JSONException e) {
            // malformed event data is ignored
        }
    }

    public static void traceLog(String jsonStringLog) {
        // Needs the server URL, tag and key on ObterexSdk plus a non-empty payload; if any is
        // missing the call only logs and sends nothing.
        if (ObterexSdk.biLogServerUrl == null || ObterexSdk.biAppTag == null || ObterexSdk.biAppKey == null ||
                jsonStringLog == null || jsonStringLog.isEmpty()) {
            Log.e("ObterexBiWrapper", "traceLog can't start work !");
            return;
        }
        try {

            // The configured app tag gets a ".game" suffix, so a biAppTag of "demo" is sent as
            // tag=demo.game.
            String tag = ObterexSdk.biAppTag + ".game";
            String timestamp = "" + System.currentTimeMillis();
            // The signature is the md5 of tag, timestamp and key joined by colons, for example
            // "demo.game:1000:KEY". The same tag and timestamp values also appear in the query
            // string, followed by num=1 and the signature.
            String md5 = DeviceUtils.md5(String.format("%s:%s:%s", tag, timestamp, ObterexSdk.biAppKey));
            String url = ObterexSdk.biLogServerUrl + "?tag=" + tag + "&timestamp=" + timestamp + "&num=1&" + "signature=" + md5;
            Log.i("ObterexBiWrapper", "traceLog: url = " + url + "  message = " + jsonStringLog);
            // Both listeners only write to the log, so the caller learns nothing about delivery.
            ObterexStringRequest request = new ObterexStringRequest(url, jsonStringLog,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.i("ObterexBiWrapper", "traceLog: success response = " + response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("ObterexBiWrapper", "traceLog: error = " + error.getMessage());
                }
            });
            // Queuing is asynchronous, and the response arrives later through the listeners above.
            NetworkUtils.add(request);
        } catch (Exception e) {
            Log.e("ObterexBiWrapper", "traceLog exception");
            e.printStackTrace();
        }
    }

    public static void traceAction(String actionName, String extraInfo) {
        // Blank or null action names are skipped without any message. extraInfo is passed through
        // as is, even when null.
        if (actionName != null && !TextUtils.isEmpty(actionName)) {
            ObterexBi.getInstance().traceAction(actionName, extraInfo);
        }
    }

}
