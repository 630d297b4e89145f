/*
 * Stand-in for the third-party payment SDK: its payment sheet, where the user picks one of the
 * packages offered and pays. Plain: the user pays only for the package a test's own call to
 * setUserPays names; otherwise the purchase is left unpaid and held as pending.
 */
package com.thirdparty.payment;

import android.app.Activity;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdPartyPayment {
    private static final String LOG_TAG = "ThirdPartyPayment";

    /** A purchase made at the payment sheet. */
    public static class Order {
        public final String orderId;
        public final String throughCargo;
        /** The package paid for; null while the order is pending. */
        public final JSONObject paidPackage;

        Order(String orderId, String throughCargo, JSONObject paidPackage) {
            this.orderId = orderId;
            this.throughCargo = throughCargo;
            this.paidPackage = paidPackage;
        }
    }

    public interface PaymentListener {
        void onPaid(Order order);
        void onPending(Order order);
    }

    private static String userPaysFor;
    private static Order pendingOrder;
    private static int orderCount;

    /** Test call: at the next payment sheet the user picks this package and pays. */
    public static void setUserPays(String packageId) {
        userPaysFor = packageId;
    }

    /** The purchase left unpaid, if any. */
    public static synchronized Order getPendingOrder() {
        return pendingOrder;
    }

    /** Shows the payment sheet with the packages; the outcome comes back to the listener. */
    public static void pay(Activity activity, JSONArray packages, String throughCargo, PaymentListener listener) {
        JSONObject chosen = null;
        for (int i = 0; i < packages.length(); i++) {
            JSONObject pkg = packages.optJSONObject(i);
            if (pkg != null && pkg.optString("package_id").equals(userPaysFor)) {
                chosen = pkg;
            }
        }
        Order order;
        synchronized (ThirdPartyPayment.class) {
            orderCount++;
            order = new Order("TP-" + orderCount, throughCargo, chosen);
            userPaysFor = null;
            if (chosen == null) {
                pendingOrder = order;
            }
        }
        Log.i(LOG_TAG, "order " + order.orderId + (chosen == null ? " pending" : " paid"));
        if (chosen == null) {
            listener.onPending(order);
        } else {
            listener.onPaid(order);
        }
    }
}
