package com.obterex.sdk.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends form parameters, with the SDK's signature as the Authorization header, and parses the
 * answer as a JSON object.
 */
public class ObterexJsonRequest extends Request<JSONObject> {
    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private String auth = null;

    /**
     * Create a request with the given method
     * @param method The Request.Method
     * @param url The URL
     * @param params The form parameters
     * @param listener Receives the JSON answer
     * @param errorListener Receives the error
     */
    public ObterexJsonRequest(int method, String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    /**
     * Create a POST request
     * @param url The URL
     * @param params The form parameters
     * @param listener Receives the JSON answer
     * @param errorListener Receives the error
     */
    public ObterexJsonRequest(String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, params, listener, errorListener);
    }

    /**
     * Set the signature sent as the Authorization header
     * @param auth The signature
     */
    public void setAuth(String auth) {
        // Call this before the request is queued, because the headers are read when it is sent.
        // With no auth, the Authorization header is left out.
        this.auth = auth;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The server's cache headers are kept, so Volley may answer from its cache when they
            // allow it.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
