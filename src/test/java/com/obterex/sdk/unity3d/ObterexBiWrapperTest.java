package com.obterex.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import host.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The log server keeps only lines whose batch is signed with the app's key, so arrival shows the signing. */
@RunWith(RobolectricTestRunner.class)
public class ObterexBiWrapperTest {

    @Test
    public void traceEventLogAndActionReachLogServerSigned() throws Exception {
        Activity activity = TestHost.setUp();
        ObterexSdkWrapper.obterexSDKInit("{\"is_bi_actionLog_report\":true}", null);
        TestHost.installSdk(activity);
        ObterexBiWrapper.traceEvent("level_up", "{\"level\":5}");
        JSONObject event = new JSONObject(TestHost.waitForLog("demo.custom", "level_up"));
        assertEquals(5, event.getJSONObject("properties").getInt("level"));
        assertEquals("demo", event.getString("app_id"));

        ObterexBiWrapper.traceLog("{\"raw\":1}");
        assertEquals("{\"raw\":1}", TestHost.waitForLog("demo.game", "raw"));

        ObterexBiWrapper.traceAction("open_shop", "{\"from\":\"menu\"}");
        JSONObject action = new JSONObject(TestHost.waitForLog("demo.action", "open_shop"));
        assertEquals("menu", action.getJSONObject("ext").getString("from"));
    }

    @Test
    public void paymentEventGoesToCoreAndFinanceWhileOffOrMalformedCallsSendNothing() {
        Activity activity = TestHost.setUp();
        ObterexBiWrapper.traceLog("{\"early\":1}");
        TestHost.installSdk(activity);
        ObterexBiWrapper.traceAction("open_shop", null);
        ObterexBiWrapper.traceEvent("broken", "not json");
        ObterexBiWrapper.traceEvent("payment", "{\"amount\":\"1\"}");
        TestHost.waitForLog("demo.core", "\"event\":\"payment\"");
        TestHost.waitForLog("demo.finance", "\"event\":\"payment\"");
        TestHost.idle(300);
        assertNull(TestHost.log("demo.game", "early"));
        assertNull(TestHost.log("demo.action", "open_shop"));
        assertNull(TestHost.log("demo.custom", "broken"));
    }
}
