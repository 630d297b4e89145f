/*
 * Checks the Google Play billing helper through ObterexGoogleiabWrapper, reading results from the
 * messages the "Shop" game object receives. start installs the SDK, points payments at the test
 * backend and starts the helper, in that order. The tests cover paid and unpaid purchases, server
 * checking and consuming, payment logging, subscription renewal state, and a purchase the server
 * could not check being finished on the next start.
 */
package com.obterex.sdk.payment.googleiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.play.billing.PlayBilling;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.unity3d.ObterexGoogleiabWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.unity3d.player.UnityPlayer;

import host.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObterexGoogleiabHelperTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = TestHost.setUp(ObterexGoogleiabHelper.class, PlayBilling.class);
        ObterexGoogleiabWrapper.setGameObject("Shop");
    }

    private void start() {
        TestHost.installSdk(activity);
        ObterexSdk.setSDKPaymentServerEndpoint(TestHost.backend().domain());
        ObterexGoogleiabWrapper.startHelper();
    }

    private static int errorCode(String message) throws Exception {
        // TestHost.message is evaluated as the argument before this runs, so clearing here only
        // removes the message already read. The next lookup then cannot find the old one again.
        UnityPlayer.messages.clear();
        return new JSONObject(message).getInt("errorCode");
    }

    @Test
    public void sellsOnlyOncePaidThenChecksConsumesAndLogsThePayment() throws Exception {
        start();
        // The initialize success message lists the products for sale, including gem_100.
        assertTrue(TestHost.message("OnPaymentInitializeSuccess").contains("\"product_id\":\"gem_100\""));
        assertTrue(ObterexGoogleiabWrapper.canMakePurchases());

        ObterexGoogleiabWrapper.buy("gem_100", "c1");
        // The user has not paid yet, so the purchase reports error 3104.
        assertEquals(3104, errorCode(TestHost.message("OnPaymentPurchaseError")));

        PlayBilling.setUserPays(true);
        ObterexGoogleiabWrapper.buy("gem_100", "s1", "c2");
        // After a paid purchase the success message echoes the cargo, c2. The purchase must then
        // be consumed, leaving queryPurchases empty, and logged as a payment to both demo.core and
        // demo.finance.
        assertEquals("{\"product_id\": \"gem_100\", \"through_cargo\": \"c2\"}",
                TestHost.waitForMessage("OnPaymentPurchaseSuccess"));
        assertTrue(PlayBilling.queryPurchases().isEmpty());
        JSONObject payment = new JSONObject(TestHost.waitForLog("demo.core", "\"event\":\"payment\"")).getJSONObject("properties");
        assertEquals("0.99", payment.getString("amount"));
        assertEquals("USD", payment.getString("currency"));
        assertEquals("GPA.0000-1", payment.getString("transaction_id"));
        TestHost.waitForLog("demo.finance", "\"event\":\"payment\"");

        assertFalse(ObterexGoogleiabWrapper.getSubsRenewing("vip_month"));
        UnityPlayer.messages.clear();
        // Buying the subscription makes it renewing. After cancelRenewal, startHelper is called
        // again so the helper reads the changed state.
        ObterexGoogleiabWrapper.buy("vip_month", "c3");
        TestHost.waitForMessage("OnPaymentPurchaseSuccess");
        assertTrue(ObterexGoogleiabWrapper.getSubsRenewing("vip_month"));
        assertTrue(ObterexGoogleiabWrapper.canCheckSubs());
        PlayBilling.cancelRenewal("vip_month");
        ObterexGoogleiabWrapper.startHelper();
        assertFalse(ObterexGoogleiabWrapper.getSubsRenewing("vip_month"));
    }

    @Test
    public void failsWithoutConfigAndRefusesProductsNotForSale() throws Exception {
        // onStart without installSdk leaves the helper with no config, so it fails to initialize
        // with 3100 and reports it can neither buy nor check subscriptions.
        ObterexSdkWrapper.onStart(activity);
        ObterexGoogleiabWrapper.startHelper();
        assertEquals(3100, errorCode(TestHost.message("OnPaymentInitializeError")));
        assertFalse(ObterexGoogleiabWrapper.canMakePurchases());
        assertFalse(ObterexGoogleiabWrapper.canCheckSubs());

        start();
        // gem_999 is not in the product list, so the purchase fails with 3105.
        ObterexGoogleiabWrapper.buy("gem_999", "c1");
        assertEquals(3105, errorCode(TestHost.message("OnPaymentPurchaseError")));
    }

    @Test
    public void purchaseNotCheckedStaysOwnedAndIsFinishedOnTheNextStart() throws Exception {
        start();
        // The purchase is paid but the server cannot be reached to check it, giving 3000. The
        // purchase is not consumed, so buying the same product again fails with 3106.
        ObterexSdk.setSDKPaymentServerEndpoint("localhost:1");
        PlayBilling.setUserPays(true);
        ObterexGoogleiabWrapper.buy("gem_100", "c1");
        assertEquals(3000, errorCode(TestHost.waitForMessage("OnPaymentPurchaseError")));
        ObterexGoogleiabWrapper.buy("gem_100", "c2");
        assertEquals(3106, errorCode(TestHost.message("OnPaymentPurchaseError")));

        ObterexSdk.setSDKPaymentServerEndpoint(TestHost.backend().domain());
        // Once the server is reachable again, a restart finishes the purchase left over from
        // before. It reports that purchase's own cargo, c1, and consumes it.
        ObterexGoogleiabWrapper.startHelper();
        assertEquals("{\"product_id\": \"gem_100\", \"through_cargo\": \"c1\"}",
                TestHost.waitForMessage("OnPaymentPurchaseSuccess"));
        assertTrue(PlayBilling.queryPurchases().isEmpty());
    }
}
