/*
 * Reports any order the payment SDK still holds as pending, then posts the game id and the
 * device's country, signed, to the payment server. When the reply has status 1, its packages array
 * goes to pay(), which opens the payment SDK on the current activity. A paid order is logged as a
 * payment with its package's price and currencies before the delegate is told. The one delegate is
 * shared by every call through the single instance, and results are dropped while it is null.
 */
package com.obterex.sdk.payment.thirdparty;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.thirdparty.payment.ThirdPartyPayment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Third-party payment: lists the packages the payment server sells in the player's country and
 * pays for one through the third-party payment SDK. Failures to get the packages are logged with
 * their ObterexError; the delegate only hears of finished and pending purchases.
 */
public class ObterexThirdpartyHelper {
    private static final String LOG_TAG = ObterexThirdpartyHelper.class.getSimpleName();

    /**
     * Created when the class loads, so every getInstance() call returns this object and sees the
     * same delegate.
     */
    private static final ObterexThirdpartyHelper instance = new ObterexThirdpartyHelper();

    /**
     * Read only inside callbacks, so the value set when a result arrives is the one told, not the
     * one set when show() ran.
     */
    private Delegate delegate;

    /** Receives the purchase results, each with the purchase's through cargo. */
    public interface Delegate {
        /**
         * Called after the payment has been logged, with the cargo carried on the paid order.
         */
        void onPurchaseFinished(String throughCargo);
        /**
         * Called from show() before the package request, with the cargo of the pending order
         * rather than the cargo passed to that show() call.
         */
        void onPendingPurchaseFound(String throughCargo);
    }

    /**
     * Get the helper instance
     * @return The only helper instance
     */
    public static ObterexThirdpartyHelper getInstance() {
        return instance;
    }

    /**
     * Set the object that receives the results
     * @param delegate The delegate
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Start the purchase flow: report a purchase still pending, get the local packages from the
     * payment server and show them in the payment SDK.
     * @param throughCargo Handed back with the result
     */
    public void show(final String throughCargo) {
        // The pending order is only reported, not resumed, and the package request is sent either
        // way.
        ThirdPartyPayment.Order pending = ThirdPartyPayment.getPendingOrder();
        if (pending != null && delegate != null) {
            delegate.onPendingPurchaseFound(pending.throughCargo);
        }

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("game_id", ContextUtils.getGameId());
        parameters.put("country", Locale.getDefault().getCountry());
        Log.i(LOG_TAG, "Request for local packages, parameters: " + parameters);

        ObterexJsonRequest request = new ObterexJsonRequest(
                Request.Method.POST,
                ObterexSdk.thirdPartyPaymentServerEndpoint,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray packages;
                        try {
                            // Only status 1 counts as success; a missing status or packages field
                            // throws JSONException and is logged as a parse error instead.
                            if (response.getInt("status") != 1) {
                                logError(ObterexError.NonSuccessGetLocalPackagesResponse, response.toString());
                                return;
                            }
                            packages = response.getJSONArray("packages");
                        } catch (JSONException e) {
                            logError(ObterexError.ErrorParsingGetLocalPackagesResponse, response.toString());
                            return;
                        }
                        // Kept outside the try, which covers only reading the response.
                        pay(packages, throughCargo);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        logError(ObterexError.ErrorSendingGetLocalPackagesRequest, String.valueOf(volleyError));
                    }
                });
        // The signature is made over the same map the request sends, so any parameter added must
        // be put before this line.
        request.setAuth(ConfigUtils.makeSignature(parameters));
        NetworkUtils.add(request);
    }

    private void pay(JSONArray packages, String throughCargo) {
        // Uses the activity current when the server's reply arrives, which may differ from the one
        // current when show() ran.
        ThirdPartyPayment.pay(ContextUtils.getCurrentActivity(), packages, throughCargo,
                new ThirdPartyPayment.PaymentListener() {
                    @Override
                    public void onPaid(ThirdPartyPayment.Order order) {
                        JSONObject pkg = order.paidPackage;
                        JSONObject purchaseData = new JSONObject();
                        // Fields are put in order, so a missing one stops the rest; e.g. without
                        // virtual_currency, real_amount and real_currency are kept, payment_type
                        // is not, and the payment is still logged.
                        try {
                            purchaseData.put("real_amount", pkg.getString("price"));
                            purchaseData.put("real_currency", pkg.getString("currency"));
                            purchaseData.put("virtual_currency", pkg.getString("virtual_currency"));
                            purchaseData.put("payment_type", "thirdparty");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString gives an empty id when package_id is missing.
                        ObterexSdk.logPayment(pkg.optString("package_id"), order.orderId, order.throughCargo, purchaseData);
                        if (delegate != null) {
                            delegate.onPurchaseFinished(order.throughCargo);
                        }
                    }

                    @Override
                    public void onPending(ThirdPartyPayment.Order order) {
                        // The delegate hears of pending orders only through the check at the start
                        // of show().
                        Log.i(LOG_TAG, "Purchase pending, order " + order.orderId);
                    }
                });
    }

    private static void logError(ObterexError error, String detail) {
        // Writes the error's code and message, then the detail: the raw response JSON or the
        // Volley error's text.
        Log.e(LOG_TAG, "Local packages failed: " + error.getIntValue() + " " + error.getErrorMsg() + ", " + detail);
    }
}
