package com.obterex.sdk.unity3d;

import android.util.Log;

import com.obterex.sdk.payment.thirdparty.ObterexThirdpartyHelper;
import com.unity3d.player.UnityPlayer;

/**
 * ObterexThirdPartyPaymentWrapper can be used to trigger a third party SDK purchase flow.
 *
 * Usage:
 *   1. Set the game object.
 *   2. Call show method with the through cargo to trigger the purchase flow.
 *   3. Implement onPurchaseFinished and onPendingPurchaseFound in the game object; the through cargo
 *      is passed to them through UnitySendMessage.
 */

public class ObterexThirdPartyPaymentWrapper {

    private static final String LOG_TAG = ObterexThirdPartyPaymentWrapper.class.getSimpleName();
    private static String gameObject;
    public static void setGameObject(String gameObjectName) {
        Log.i(LOG_TAG, "ObterexThirdPartyPaymentWrapper setGameObject");
        ObterexThirdPartyPaymentWrapper.gameObject = gameObjectName;
        // A fresh delegate is registered on each call, so the game object must be set before show,
        // or results have nowhere to go.
        ObterexThirdpartyHelper.getInstance().setDelegate(new ObterexThirdPartyPaymentWrapper.ThirdPartyPaymentDelegate());
    }

    /**
     * The through cargo is handed back unchanged in the delegate callbacks, so Unity can match a
     * result to its request.
     */
    public static void show(String throughCargo) {
        Log.i(LOG_TAG, "ObterexThirdPartyPaymentWrapper show");
        ObterexThirdpartyHelper.getInstance().show(throughCargo);
    }

    private static class ThirdPartyPaymentDelegate implements ObterexThirdpartyHelper.Delegate {

        @Override
        public void onPurchaseFinished(String throughCargo) {
            Log.i(LOG_TAG, "ObterexThirdPartyPaymentWrapper onPurchaseFinished throughCargo = " + throughCargo);
            UnityPlayer.UnitySendMessage(ObterexThirdPartyPaymentWrapper.gameObject, "onPurchaseFinished", throughCargo);
        }

        @Override
        public void onPendingPurchaseFound(String throughCargo) {
            Log.i(LOG_TAG, "ObterexThirdPartyPaymentWrapper onPendingPurchaseFound throughCargo = " + throughCargo);
            UnityPlayer.UnitySendMessage(ObterexThirdPartyPaymentWrapper.gameObject, "onPendingPurchaseFound", throughCargo);
        }
    }
}
