/*
 * Stand-in for Google Play billing: the store's purchase sheet and the purchases the store keeps
 * for this device. Plain: the sheet closes unpaid (USER_CANCELED) unless a test's own call to
 * setUserPays(true) has the user pay; a paid purchase stays owned until it is consumed. A
 * subscription renews until a test's own call to cancelRenewal cancels it.
 */
package com.google.play.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayBilling {
    private static final String LOG_TAG = "PlayBilling";

    public enum Result { OK, NOT_CONNECTED, USER_CANCELED, ALREADY_OWNED, NOT_OWNED }

    /** A purchase the store keeps for the device. */
    public static class Purchase {
        public final String orderId;
        public final String productId;
        public final String purchaseToken;
        /** What the app handed to launchPurchase, given back with the purchase. */
        public final String payload;
        public final boolean subscription;
        public final long purchaseTime = System.currentTimeMillis();
        /** A consumed subscription stays owned, acknowledged. */
        public boolean acknowledged;
        /** Whether a subscription renews: true when bought, false once the user cancels the renewal. */
        public boolean autoRenewing;

        Purchase(String orderId, String productId, String payload, boolean subscription) {
            this.orderId = orderId;
            this.productId = productId;
            this.purchaseToken = UUID.randomUUID().toString();
            this.payload = payload;
            this.subscription = subscription;
            this.autoRenewing = subscription;
        }
    }

    public interface PurchaseListener {
        void onPurchaseResult(Result result, Purchase purchase);
    }

    private static boolean connected;
    private static boolean userPays;
    private static int orderCount;
    /** Owned purchases by product id. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

    /** Connects to the store; returns whether the store can be used. */
    public static boolean connect(Context context) {
        // Connects at once whenever a context is given; Google Play's BillingClient reports its
        // connection later, through a listener.
        connected = context != null;
        return connected;
    }

    public static boolean isConnected() {
        return connected;
    }

    /** Test call: at the purchase sheet the user pays (true) or closes it unpaid (false). */
    public static void setUserPays(boolean pays) {
        userPays = pays;
    }

    /** Test call: the user cancels the renewal of an owned subscription in Google Play. */
    public static void cancelRenewal(String productId) {
        synchronized (owned) {
            Purchase purchase = owned.get(productId);
            if (purchase != null) {
                purchase.autoRenewing = false;
            }
        }
    }

    /** Opens the purchase sheet for one product; the result comes back to the listener. */
    public static void launchPurchase(Activity activity, String productId, boolean subscription,
                                      String payload, PurchaseListener listener) {
        Purchase purchase = null;
        Result result;
        synchronized (owned) {
            if (!connected || activity == null) {
                result = Result.NOT_CONNECTED;
            } else if (owned.containsKey(productId)) {
                result = Result.ALREADY_OWNED;
                purchase = owned.get(productId);
            } else if (!userPays) {
                result = Result.USER_CANCELED;
            } else {
                orderCount++;
                purchase = new Purchase("GPA.0000-" + orderCount, productId, payload, subscription);
                // Stays owned until consumed; Google Play refunds and revokes a purchase left
                // unacknowledged for three days.
                owned.put(productId, purchase);
                result = Result.OK;
            }
        }
        Log.i(LOG_TAG, "purchase " + productId + ": " + result);
        listener.onPurchaseResult(result, purchase);
    }

    /** The purchases the device owns. */
    public static List<Purchase> queryPurchases() {
        synchronized (owned) {
            return new ArrayList<Purchase>(owned.values());
        }
    }

    /** Consumes a purchase: a product can then be bought again; a subscription stays owned. */
    public static Result consume(String purchaseToken) {
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                if (purchase.purchaseToken.equals(purchaseToken)) {
                    // Google Play cannot consume a subscription; this stub treats the call as an
                    // acknowledgement.
                    if (purchase.subscription) {
                        purchase.acknowledged = true;
                    } else {
                        owned.remove(purchase.productId);
                    }
                    return Result.OK;
                }
            }
        }
        return Result.NOT_OWNED;
    }
}
