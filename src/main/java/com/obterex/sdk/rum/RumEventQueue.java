/*
 * Buffers serialized RUM events in memory and uploads them in signed HTTP batches through
 * NetworkUtils. add appends an event and, once the buffer reaches the threshold, moves everything
 * into a copy and flushes it; forceFlush does the same regardless of size. flush splits a copy
 * into requests of up to 99 events, and a failed request puts its events back at the front of the
 * buffer. save and restore move the buffer to and from local storage as newline-joined text. The
 * settings are static, so every instance shares the values of the last one constructed.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public class RumEventQueue {
    private static final String LOG_TAG;
    private static String appId;
    private static String appTag;
    private static String appKey;
    private static String rumVersion;
    private static String endpoint;
    /**
     * The count at which add triggers an upload; with a value of 1 or less, each added event is
     * sent at once.
     */
    private static int threshold;

    private final Deque<String> rumEventDeque;

    static {
        LOG_TAG = RumEventQueue.class.getSimpleName();
    }

    private static final String KEY_RUM_EVENTS = "Rum";
    private static final int REQUEST_BATCH_SIZE = 99;
    /**
     * The upper bound on buffered events; add drops new events and putBack refuses them once this
     * many are held.
     */
    private static final int QUEUE_LIMIT = 512;

    public RumEventQueue(String appId, String appTag, String appKey, String rumVersion, String endpoint, int threshold) {
        RumEventQueue.appId = appId;
        RumEventQueue.appTag = appTag;
        RumEventQueue.appKey = appKey;
        RumEventQueue.rumVersion = rumVersion;
        RumEventQueue.endpoint = endpoint;
        RumEventQueue.threshold = threshold;
        this.rumEventDeque = new LinkedBlockingDeque<String>();
    }

    public void restore() {
        // Each stored line goes back through add, so restoring can itself trigger an upload when
        // the threshold is reached; storage is wiped only afterwards.
        String eventStr = LocalStorageUtils.retrieve(KEY_RUM_EVENTS, null);
        if (eventStr != null) {
            for (String line : eventStr.split("\\n")) {
                add(line);
            }
            LocalStorageUtils.wipe(KEY_RUM_EVENTS);
        }
    }

    public void save() {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() != 0) {
                // Each event is joined with a leading newline that substring(1) strips, so events
                // A and B are stored as A, a newline, then B.
                String eventStr = "";
                for (String event : rumEventDeque) {
                    eventStr += "\n" + event;
                }
                LocalStorageUtils.save(KEY_RUM_EVENTS, eventStr.substring(1));
                rumEventDeque.clear();
            }
        }
    }

    public void add(RumBaseEvent event) {
        add(event.toString());
    }

    private void add(final String rumStr) {
        if (rumEventDeque.size() < QUEUE_LIMIT) {
            synchronized (rumEventDeque) {
                this.rumEventDeque.add(rumStr);
                Log.i(LOG_TAG, "RUM queue size: " + rumEventDeque.size());
                if (this.rumEventDeque.size() >= threshold) {
                    // For example, with a threshold of 10, the tenth add copies all ten events,
                    // empties the buffer and sends them as one request.
                    final Deque<String> deque = new LinkedBlockingDeque<String>(this.rumEventDeque);
                    this.rumEventDeque.clear();
                    flush(deque);
                }
            }
        }
    }

    /**
     * Called from failed requests; it returns false when the buffer is full so the caller stops
     * re-inserting. Events put back here are not sent until a later add reaches the threshold or
     * forceFlush runs.
     */
    private boolean putBack(String rumStr) {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() >= QUEUE_LIMIT) {
                return false;
            }
            rumEventDeque.addFirst(rumStr);
            return true;
        }
    }

    /**
     * Sends from a copy and clears the live deque, as add does, so an event is not uploaded again
     * by a later flush.
     */
    public void forceFlush() {
        synchronized (rumEventDeque) {
            final Deque<String> deque = new LinkedBlockingDeque<String>(this.rumEventDeque);
            this.rumEventDeque.clear();
            flush(deque);
        }
    }

    public void flush(Deque<String> deque) {
        // One timestamp and one signature are shared by every batch of this flush.
        final String timestamp = "" + System.currentTimeMillis();
        String signature = makeSignature(appTag, timestamp);
        int count = 0;
        ArrayList<String> rumEvents = new ArrayList<String>();
        for (String event : deque) {
            rumEvents.add(event);
            count++;
            // Each full batch of 99 is sent at once; for example, 250 events give requests of 99
            // and 99, then 52 from the remainder block below.
            if (count == REQUEST_BATCH_SIZE) {
                final String url = endpoint + "?tag=" + appTag + "&timestamp=" + timestamp + "&num=" + count + "&signature=" + signature;
                final ArrayList<String> batch = new ArrayList<String>(rumEvents);
                rumEvents.clear();
                final String messages = TextUtils.join("\n", batch);
                ObterexStringRequest request = new ObterexStringRequest(url, messages, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(LOG_TAG, "RUM events flushed, request: " + url);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reversed first, so putBack's addFirst keeps the batch's order.
                        Collections.reverse(batch);
                        for (String event : batch) {
                            if (!putBack(event)) {
                                break;
                            }
                        }
                    }
                });
                NetworkUtils.add(request);

                count = 0;
            }
        }
        // Sends the leftover events that did not fill a batch; an empty deque sends nothing.
        if (count != 0) {
            final String url = endpoint + "?tag=" + appTag + "&timestamp=" + timestamp + "&num=" + count + "&signature=" + signature;
            final String messages = TextUtils.join("\n", rumEvents);
            ObterexStringRequest request = new ObterexStringRequest(url, messages, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i(LOG_TAG, "RUM events flushed, request: " + url);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Uses the same reverse-then-addFirst step as for full batches, so the
                    // leftover events regain their original order at the front.
                    Collections.reverse(rumEvents);
                    for (String event : rumEvents) {
                        if (!putBack(event)) {
                            break;
                        }
                    }
                }
            });
            NetworkUtils.add(request);
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static String getRumVersion() {
        return rumVersion;
    }

    private String makeSignature(String tag, String timestamp) {
        // Signs with the MD5 of the tag, timestamp and app key joined by colons, so the key itself
        // never appears in the URL.
        return DeviceUtils.md5(String.format("%s:%s:%s", tag, timestamp, appKey));
    }
}
