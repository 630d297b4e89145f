/*
 * Checks the third-party payment helper. Showing the payment screen creates an order. An unpaid
 * order stays pending and is reported with its cargo the next time the screen is shown. A paid
 * order finishes and is logged as a payment. setUp installs the SDK, points payments at the test
 * backend and clears old messages so each test starts with none.
 */
package com.obterex.sdk.payment.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.unity3d.ObterexThirdPartyPaymentWrapper;
import com.thirdparty.payment.ThirdPartyPayment;
import com.unity3d.player.UnityPlayer;

import host.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ObterexThirdpartyHelperTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = TestHost.setUp(ObterexThirdpartyHelper.class, ThirdPartyPayment.class);
        TestHost.installSdk(activity);
        ObterexSdk.setSDKPaymentServerEndpoint(TestHost.backend().domain());
        ObterexThirdPartyPaymentWrapper.setGameObject("Shop");
        UnityPlayer.messages.clear();
    }

    @Test
    public void paysForALocalPackageAndReportsThePendingPurchase() throws Exception {
        ObterexThirdPartyPaymentWrapper.show("c1");
        TestHost.waitFor("pending purchase", () -> ThirdPartyPayment.getPendingOrder() != null);
        // The user has not paid, so the order stays pending and no finish message is sent.
        assertNull(TestHost.message("onPurchaseFinished"));

        ThirdPartyPayment.setUserPays("gems_1200");
        ObterexThirdPartyPaymentWrapper.show("c2");
        // The next show first reports the earlier pending order by its cargo, c1, and then
        // finishes the new one, c2, paid for as gems_1200.
        assertEquals("c1", TestHost.message("onPendingPurchaseFound"));
        assertEquals("c2", TestHost.waitForMessage("onPurchaseFinished"));
        JSONObject payment = new JSONObject(TestHost.waitForLog("demo.core", "\"event\":\"payment\"")).getJSONObject("properties");
        assertEquals("gems_1200", payment.getString("iap_product_id"));
        assertEquals("9.99", payment.getString("amount"));
        assertEquals("1200", payment.getString("d_currency_received_type"));
    }

    @Test
    public void packagesThatCannotBeHadStartNoPurchase() {
        Locale locale = Locale.getDefault();
        // Locale.setDefault is global to the JVM, so the old default is restored in finally even
        // if the wait fails.
        try {
            Locale.setDefault(Locale.FRANCE);
            ObterexThirdPartyPaymentWrapper.show("c1");
            // Under the French locale the helper logs failure 3900 and starts no purchase.
            TestHost.waitFor("3900 logged", () -> logged("3900"));
        } finally {
            Locale.setDefault(locale);
        }
        // With the payment server unreachable the helper logs 3902. Neither case may create an
        // order or send the game any message.
        ObterexSdk.setSDKPaymentServerEndpoint("localhost:1");
        ObterexThirdPartyPaymentWrapper.show("c2");
        TestHost.waitFor("3902 logged", () -> logged("3902"));
        assertNull(ThirdPartyPayment.getPendingOrder());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    private static boolean logged(String code) {
        // Searches the helper's log tag for a line containing "failed: " followed by the code; the
        // first match returns true.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ObterexThirdpartyHelper")) {
            if (item.msg.contains("failed: " + code)) {
                return true;
            }
        }
        return false;
    }
}
