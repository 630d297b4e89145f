/*
 * Bridges the in-app billing helper to Unity. Purchase, capability and subscription queries are
 * forwarded directly. Initialization and purchase results come back through a nested Delegate.
 * startHelper installs that delegate, and it sends JSON messages to the game object set by
 * setGameObject. That name should be set before startHelper or buy, since every delegate callback
 * reads it.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.payment.googleiab.ObterexGoogleiabHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

public class ObterexGoogleiabWrapper {

    private static String gameObject;


    public static void setGameObject(String gameObjectName) {
        ObterexGoogleiabWrapper.gameObject = gameObjectName;
    }


    public static void startHelper() {
        // The delegate must be installed before starting. Otherwise the initialization result
        // would have no receiver.
        ObterexGoogleiabHelper.getInstance().setDelegate(new GoogleiabDelegate());
        ObterexGoogleiabHelper.getInstance().startHelper();
    }

    public static boolean canMakePurchases() {
        return ObterexGoogleiabHelper.getInstance().canMakePurchases();
    }

    public static void buy(String productId, String cargo) {
        ObterexGoogleiabHelper.getInstance().buy(productId, cargo);
    }

    public static void buy(String productId,String serverId, String cargo) {
        // serverId is passed alongside the product and cargo. The two-argument overload omits it.
        ObterexGoogleiabHelper.getInstance().buy(productId,serverId, cargo);
    }

    // get subscription status
    public static boolean getSubsRenewing(String productId) {
       return   ObterexGoogleiabHelper.getInstance().getSubsForProductId(productId);
    }

    // whether subscription status can be checked
    public static boolean canCheckSubs() {
        return   ObterexGoogleiabHelper.getInstance().CanCheckSubsStatus();
    }
    private static class GoogleiabDelegate implements ObterexGoogleiabHelper.Delegate {

        @Override
        public void onInitializeSuccess(JSONArray products) {
            // A null product list is sent to Unity as an empty string, not as "[]".
            String prods = products == null ? "" : products.toString();
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeSuccess", prods);
        }

        @Override
        public void onInitializeError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentInitializeError", error.toJsonString());
        }

        @Override
        public void onPurchaseSuccess(String productId, String cargo) {
            // For productId "gem_10" and cargo "c" the message is {"product_id": "gem_10",
            // "through_cargo": "c"}. The values are inserted by String.format without JSON
            // escaping.
            String message = String.format("{\"product_id\": \"%s\", \"through_cargo\": \"%s\"}", productId, cargo);
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseSuccess", message);
        }

        @Override
        public void onPurchaseError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnPaymentPurchaseError", error.toJsonString());
        }

    }

}
