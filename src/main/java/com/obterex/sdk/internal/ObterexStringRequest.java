package com.obterex.sdk.internal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/**
 * POSTs a text body, such as a batch of log lines, and hands back the answer as a string.
 */
public class ObterexStringRequest extends StringRequest {
    private final String body;

    /**
     * Create a POST request
     * @param url The URL
     * @param body The body sent
     * @param listener Receives the answer
     * @param errorListener Receives the error
     */
    public ObterexStringRequest(String url, String body,
                                Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The body must not be null, because getBody encodes it on every send.
        super(Method.POST, url, listener, errorListener);
        this.body = body;
    }

    @Override
    public String getBodyContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // The body is encoded as UTF-8, which matches the charset declared in the content type.
        // The answer is decoded by StringRequest from the response headers.
        return body.getBytes(StandardCharsets.UTF_8);
    }
}
