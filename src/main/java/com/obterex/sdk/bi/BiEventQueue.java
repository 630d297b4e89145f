/*
 * Buffers BI event strings in four per-tag deques, sends them to the log server in signed HTTP
 * batches, and moves unsent events to and from local storage. add and addActionLog append under
 * the deque's own lock, dropping the oldest events once 512 are held, and hand a copied snapshot
 * to flush when the size reaches a threshold. flush splits a snapshot into requests of at most 99
 * lines and, if a request fails, puts that batch back at the front of its deque. saveAll writes
 * each deque as newline-joined text and clears it, while restoreAll re-adds the saved lines and
 * wipes the stored key.
 */
package com.obterex.sdk.bi;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public class BiEventQueue {
    private static final String LOG_TAG = BiEventQueue.class.getSimpleName();
    /**
     * Maximum events per HTTP request: a flush of 250 events sends batches of 99, 99 and 52.
     */
    private static final int REQUEST_BATCH_SIZE = 99;
    /**
     * Per-deque cap: add drops the oldest events to stay under it, and putBack refuses to go past
     * it.
     */
    private static final int QUEUE_LIMIT = 512;

    /**
     * These settings are static, so getAppTag and getDataVersion can read them without an
     * instance, and each constructor call replaces the values.
     */
    private static String appTag = null;
    private static String appKey = null;
    private static String dataVersion = null;
    private static String endpoint = null;
    /**
     * Size that triggers an automatic flush in add; addActionLog uses
     * ObterexSdk.biActionLogThreshold instead. A threshold of 1 flushes on every add.
     */
    private static int threshold;

    private final Deque<String> kpiEventDeque;
    private final Deque<String> financeEventDeque;
    private final Deque<String> customEventDeque;
    private final Deque<String> actionEventDeque;

    public BiEventQueue(String appTag, String appKey, String dataVersion, String serverUrl, int threshold) {
        this.appTag = appTag;
        this.appKey = appKey;
        this.dataVersion = dataVersion;
        this.endpoint = serverUrl;
        this.threshold = threshold;

        kpiEventDeque = new LinkedBlockingDeque<>();
        financeEventDeque = new LinkedBlockingDeque<>();
        customEventDeque = new LinkedBlockingDeque<>();
        actionEventDeque = new LinkedBlockingDeque<>();
    }

    public void restoreAll() {
        restore(EventTag.Core);
        restore(EventTag.Finance);
        restore(EventTag.Custom);
        restore(EventTag.Action);
    }

    /**
     * Saved text is split on newlines and each line is re-added through add, so restoring can
     * itself trigger flushes once the threshold is reached. The key is wiped even when nothing was
     * stored, so a second restore adds nothing.
     */
    private void restore(EventTag eventTag) {
        String savedString = LocalStorageUtils.retrieve(eventTag.name(), null);
        if (savedString != null) {
            String[] events = savedString.split("\\n");
            for (String evt : events) {
                add(eventTag, evt);
            }
        }
        LocalStorageUtils.wipe(eventTag.name());
    }

    public void saveAll() {
        save(EventTag.Core);
        save(EventTag.Finance);
        save(EventTag.Custom);
        save(EventTag.Action);
    }

    /**
     * Builds "\nA\nB" and then drops the leading newline, giving "A\nB". An empty deque writes
     * nothing, so any earlier stored value for that tag is left in place.
     */
    private void save(EventTag eventTag) {
        Deque<String> q = getDequeByTag(eventTag);
        synchronized (q) {
            if (q.size() != 0) {
                String savedString = "";
                for (String evt : q)
                    savedString += "\n" + evt;
                LocalStorageUtils.save(eventTag.name(), savedString.substring(1));
                // Clearing after saving keeps these events from being both stored and sent by a
                // later flush.
                q.clear();
            }
        }
    }

    public void add(BiBaseEvent event) {
        add(event.getEventTag(), event.toString());
    }

    public void add(EventTag eventTag, String evt) {
        Deque<String> q = getDequeByTag(eventTag);
        synchronized (q) {
            // Evicts from the head, where the oldest events sit: with 512 held, adding a 513th
            // removes the first.
            while (q.size() >= QUEUE_LIMIT)
                q.remove();
            q.add(evt);

            Log.i(LOG_TAG, eventTag.name() + " queue size: " + q.size());
            if (q.size() >= threshold) {
                // Flush once the number of events reaches the threshold.
                Deque<String> newDeque = new LinkedBlockingDeque<>(q);
                q.clear();
                flush(eventTag, newDeque);
            }
        }
    }

    /**
     * Works like add, but only for the Action deque, uses the SDK-wide action threshold and does
     * not log the size.
     */
    public void addActionLog(String evt) {
        Deque<String> q = actionEventDeque;
        synchronized (q) {
            while (q.size() >= QUEUE_LIMIT)
                q.remove();
            q.add(evt);

            if (q.size() >= ObterexSdk.biActionLogThreshold) {
                // Flush once the number of events reaches the threshold.
                Deque<String> newDeque = new LinkedBlockingDeque<>(q);
                q.clear();
                flush(EventTag.Action, newDeque);
            }
        }

    }

    /**
     * Inserts at the head so a re-queued event stays ahead of newer ones. It returns false when
     * the deque is full, which stops the caller's re-queue loop.
     */
    private boolean putBack(EventTag eventTag, String evt) {
        Deque<String> q = getDequeByTag(eventTag);
        synchronized (q) {
            if (q.size() >= QUEUE_LIMIT)
                return false;
            q.addFirst(evt);
        }
        return true;
    }

    /**
     * Each deque is emptied into the batch it sends, so events sent here are not sent again by
     * the next flush; a failed batch is put back by flush.
     */
    public void forceFlush(){
        // Force flush all events in the deques.
        flush(EventTag.Core, drain(kpiEventDeque));
        flush(EventTag.Finance, drain(financeEventDeque));
        flush(EventTag.Custom, drain(customEventDeque));
        flush(EventTag.Action, drain(actionEventDeque));
    }

    /**
     * Copies and clears under the deque's lock, so each concurrently added event ends up either in
     * the snapshot or in the emptied deque.
     */
    private static Deque<String> drain(Deque<String> q) {
        synchronized (q) {
            Deque<String> newDeque = new LinkedBlockingDeque<>(q);
            q.clear();
            return newDeque;
        }
    }

    /**
     * All batches of one flush share one timestamp and one signature. The URL carries tag,
     * timestamp, the batch's event count and signature, and the body is the batch's events joined
     * by newlines.
     */
    private void flush(EventTag eventTag, Deque<String> q) {
        final String tag = appTag + eventTag.getTagSuffix();
        final String timestamp = System.currentTimeMillis() + "";
        final String signature = makeSignature(tag, timestamp);
        int num = 0;
        ArrayList<String> list = new ArrayList<>();
        for (String evt : q) {
            list.add(evt);
            num++;

            if (num == REQUEST_BATCH_SIZE) {
                final ArrayList<String> batch = list;
                final String url = endpoint + "?tag=" + tag + "&timestamp=" + timestamp + "&num=" + num + "&signature=" + signature;
                final String messages = TextUtils.join("\n", batch);
                ObterexStringRequest request = new ObterexStringRequest(
                        url,
                        messages,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "BI events flushed, request: " + url);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.i(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());
                                // Reversing and then inserting each event at the head keeps the
                                // original order: batch a,b,c is put back as c, b, a, which leaves
                                // a,b,c at the front.
                                Collections.reverse(batch);
                                for (String oldEvt : batch)
                                    if (!putBack(eventTag, oldEvt))
                                        break;
                            }
                        });
                NetworkUtils.add(request);
                // A new list is needed for the next batch because the error listener keeps a
                // reference to the one just sent.
                num = 0;
                list = new ArrayList<>();
            }
        }

        // Sends the remainder that did not fill a full batch; when the count is an exact multiple
        // of 99, nothing remains and no extra request is made.
        if (num != 0) {
            final ArrayList<String> batch = list;
            final String url = endpoint + "?tag=" + tag + "&timestamp=" + timestamp + "&num=" + num + "&signature=" + signature;
            final String messages = TextUtils.join("\n", batch);
            ObterexStringRequest request = new ObterexStringRequest(
                    url,
                    messages,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i(LOG_TAG, "BI events flushed, request: " + url);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());
                            Collections.reverse(batch);
                            for (String oldEvt : batch)
                                if (!putBack(eventTag, oldEvt))
                                    break;
                        }
                    });
            NetworkUtils.add(request);
        }
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    /**
     * Signs "tag:timestamp:appKey" with DeviceUtils.md5, so the server side needs the same app key
     * to check it.
     */
    private String makeSignature(String tag, String timestamp) {
        String hashString = String.format("%s:%s:%s", tag, timestamp, appKey);
        return DeviceUtils.md5(hashString);
    }

    private Deque<String> getDequeByTag(EventTag eventTag) {
        Deque<String> q = null;
        switch (eventTag) {
            case Core:
                q = kpiEventDeque;
                break;
            case Finance:
                q = financeEventDeque;
                break;
            case Custom:
                q = customEventDeque;
                break;
            case Action:
                q = actionEventDeque;
                break;
            // Any tag not listed above falls back to the Custom deque.
            default:
                q = customEventDeque;
                break;
        }
        return q;
    }
}
