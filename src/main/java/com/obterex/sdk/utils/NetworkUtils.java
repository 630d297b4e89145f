package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the SDK's one Volley request queue, made from the current activity on first use.
 */
public class NetworkUtils {
    private static RequestQueue requestQueue = null;

    /**
     * Add a request to the SDK's queue
     * @param request The request
     * @return The request added
     */
    public static synchronized <T> Request<T> add(Request<T> request) {
        // Created lazily under the class lock, so every caller shares one queue. The first call
        // needs a current activity; only its application context is kept.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ContextUtils.getCurrentActivity().getApplicationContext());
        }
        return requestQueue.add(request);
    }
}
