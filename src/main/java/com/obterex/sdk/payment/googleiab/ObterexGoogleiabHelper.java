package com.obterex.sdk.payment.googleiab;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.play.billing.PlayBilling;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing. Sells the products listed in the config set's "googleiab" section;
 * each paid purchase is checked with the payment server, consumed, logged as a payment, and only
 * then reported to the delegate.
 */
public class ObterexGoogleiabHelper {
    private static final String LOG_TAG = ObterexGoogleiabHelper.class.getSimpleName();

    private static final ObterexGoogleiabHelper instance = new ObterexGoogleiabHelper();

    private Delegate delegate;
    /** The products to sell, from the config; null until the helper has started. */
    private JSONArray products;
    private boolean started = false;

    /** Receives the helper's results. */
    public interface Delegate {
        void onInitializeSuccess(JSONArray products);
        void onInitializeError(ObterexError error);
        void onPurchaseSuccess(String productId, String cargo);
        void onPurchaseError(ObterexError error);
    }

    /**
     * Get the helper instance
     * @return The only helper instance
     */
    public static ObterexGoogleiabHelper getInstance() {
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
     * Connect to Google Play and load the products to sell from the config. Purchases left
     * unfinished by an earlier run (payment server check or consume failed) are finished now,
     * and the subscription states are refreshed for getSubsForProductId.
     */
    public void startHelper() {
        JSONObject configSet = ConfigUtils.getConfigSet();
        JSONObject iabConfig = configSet == null ? null : configSet.optJSONObject("googleiab");
        // A missing "googleiab" section or a failed connect reports InitGoogleIabFailed and leaves
        // the helper unstarted. Products then stay null, and every buy fails with
        // GoogleIabItemUnavailable.
        if (iabConfig == null || !PlayBilling.connect(ContextUtils.getCurrentActivity())) {
            Log.e(LOG_TAG, "Google Iab initialize failed, config: " + iabConfig);
            delegate.onInitializeError(ObterexError.InitGoogleIabFailed);
            return;
        }
        // A section without "products" starts the helper with a null list, so every product is
        // refused.
        products = iabConfig.optJSONArray("products");
        started = true;
        // Success is reported before old purchases are finished, so their results reach the
        // delegate after onInitializeSuccess.
        delegate.onInitializeSuccess(products);
        for (PlayBilling.Purchase purchase : PlayBilling.queryPurchases()) {
            // Subscriptions are saved whether or not they were acknowledged, so
            // getSubsForProductId sees every owned one.
            if (purchase.subscription) {
                saveSubscription(purchase);
            }
            if (!purchase.acknowledged) {
                Log.i(LOG_TAG, "Finishing purchase " + purchase.orderId);
                // These purchases are checked with a null serverId, so their receipts carry no
                // server_id.
                checkPurchase(purchase, null);
            }
        }
    }

    /**
     * Check whether purchases can be made
     * @return true once the helper has started
     */
    public boolean canMakePurchases() {
        // Both conditions are needed: the helper has started and Google Play is still connected.
        return started && PlayBilling.isConnected();
    }

    /**
     * Buy a product
     * @param productId The product id, as in the config
     * @param cargo Handed back with the purchase result
     */
    public void buy(String productId, String cargo) {
        buy(productId, null, cargo);
    }

    /**
     * Buy a product for a game server
     * @param productId The product id, as in the config
     * @param serverId The game server id, sent with the purchase check
     * @param cargo Handed back with the purchase result
     */
    public void buy(final String productId, final String serverId, String cargo) {
        JSONObject product = findProduct(productId);
        if (product == null) {
            Log.e(LOG_TAG, "Product not for sale: " + productId);
            delegate.onPurchaseError(ObterexError.GoogleIabItemUnavailable);
            return;
        }
        boolean subscription = "subs".equals(product.optString("type"));
        // The cargo travels with the purchase and returns as purchase.payload. That is what
        // onPurchaseSuccess hands back.
        PlayBilling.launchPurchase(ContextUtils.getCurrentActivity(), productId, subscription, cargo,
                new PlayBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(PlayBilling.Result result, PlayBilling.Purchase purchase) {
                        Log.i(LOG_TAG, "Purchase result for " + productId + ": " + result);
                        switch (result) {
                            case OK:
                                checkPurchase(purchase, serverId);
                                break;
                            case USER_CANCELED:
                                delegate.onPurchaseError(ObterexError.GoogleIabUserCanceled);
                                break;
                            case ALREADY_OWNED:
                                delegate.onPurchaseError(ObterexError.GoogleIabAlreadyOwned);
                                break;
                            default:
                                delegate.onPurchaseError(ObterexError.GoogleIabFailedToBuy);
                                break;
                        }
                    }
                });
    }

    /**
     * Get whether a subscription is renewing, from the state saved on this device
     * @param productId The subscription's product id
     * @return true if the subscription is owned and renewing
     */
    public boolean getSubsForProductId(String productId) {
        String saved = LocalStorageUtils.getSubscriptionLocalSave(productId);
        try {
            return saved != null && new JSONObject(saved).getBoolean("auto_renewing");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Check whether subscription states can be checked
     * @return true once the states were refreshed from Google Play by startHelper
     */
    public boolean CanCheckSubsStatus() {
        // This is true after a successful start even if no subscription was saved.
        return started;
    }

    private JSONObject findProduct(String productId) {
        // Entries that are not objects are skipped. Before start, or with no list, this returns
        // null.
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && productId.equals(product.optString("product_id"))) {
                return product;
            }
        }
        return null;
    }

    /**
     * Each product id holds one saved state, so the latest purchase of a subscription replaces the
     * earlier one.
     */
    private void saveSubscription(PlayBilling.Purchase purchase) {
        try {
            JSONObject state = new JSONObject();
            state.put("order_id", purchase.orderId);
            state.put("purchase_time", purchase.purchaseTime);
            state.put("auto_renewing", purchase.autoRenewing);
            LocalStorageUtils.saveSubscriptionToLocal(purchase.productId, state.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Checks the purchase with the payment server, then consumes and reports it. */
    private void checkPurchase(final PlayBilling.Purchase purchase, String serverId) {
        // org.json drops a key whose value is null, so a null serverId or payload leaves that
        // field out of the receipt. If building the receipt throws, the request is sent with
        // game_id only.
        Map<String, String> parameters = new HashMap<String, String>();
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("order_id", purchase.orderId);
            receipt.put("product_id", purchase.productId);
            receipt.put("purchase_token", purchase.purchaseToken);
            receipt.put("purchase_time", purchase.purchaseTime);
            receipt.put("through_cargo", purchase.payload);
            receipt.put("server_id", serverId);
            receipt.put("user_id", ObterexSdk.currentUserId);
            parameters.put("receipt", receipt.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parameters.put("game_id", ContextUtils.getGameId());
        Log.i(LOG_TAG, "Checking purchase with payment server: " + parameters);

        ObterexJsonRequest request = new ObterexJsonRequest(
                Request.Method.POST,
                ObterexSdk.paymentServerEndpoint,
                parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(LOG_TAG, "Payment server response: " + response);
                        try {
                            // Only a status of exactly 1 counts as accepted. A missing or
                            // non-numeric status is reported as a parse failure.
                            if (response.getInt("status") != 1) {
                                delegate.onPurchaseError(ObterexError.UnsuccessfulPaymentResponsedata);
                                // On every failure path the purchase is left unconsumed, so it
                                // stays unacknowledged and startHelper checks it again on the next
                                // run.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            delegate.onPurchaseError(ObterexError.FailedToParsePaymentResponse);
                            return;
                        }
                        consume(purchase);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(LOG_TAG, "Failed to reach payment server: " + volleyError);
                        delegate.onPurchaseError(ObterexError.FailedToConnectPaymentServer);
                    }
                });
        // The signature must be made after every parameter is in the map, so that it covers
        // exactly what is sent.
        request.setAuth(ConfigUtils.makeSignature(parameters));
        NetworkUtils.add(request);
    }

    private void consume(PlayBilling.Purchase purchase) {
        // The consume call returns its result directly. When it fails, the purchase is neither
        // logged nor reported as a success.
        if (PlayBilling.consume(purchase.purchaseToken) != PlayBilling.Result.OK) {
            delegate.onPurchaseError(ObterexError.GoogleIabFailedToConsume);
            return;
        }
        if (purchase.subscription) {
            // The subscription state is saved again here, so it reflects this purchase even before
            // the next startHelper.
            saveSubscription(purchase);
        }
        JSONObject purchaseData = new JSONObject();
        JSONObject product = findProduct(purchase.productId);
        try {
            if (product != null) {
                // The puts stop at the first missing config field. For example, a product without
                // "currency" logs only real_amount. A product that is not in the config logs empty
                // purchase data.
                purchaseData.put("real_amount", product.getString("price"));
                purchaseData.put("real_currency", product.getString("currency"));
                purchaseData.put("virtual_currency", product.getString("virtual_currency"));
                purchaseData.put("payment_type", product.getString("type"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payment is logged before the delegate hears of the success, so a game reacting to
        // onPurchaseSuccess finds the payment already logged.
        ObterexSdk.logPayment(purchase.productId, purchase.orderId, purchase.payload, purchaseData);
        delegate.onPurchaseSuccess(purchase.productId, purchase.payload);
    }
}
