/*
 * Robolectric tests for the RUM side. They cover ObterexRumWrapper's default config and its two
 * service-monitoring forms, RumSampler's sampling verdict, and the network_switch event raised by
 * a connectivity broadcast. Events are read back with TestHost.waitForLog under the demo_rum tag.
 * The sampler is checked through the rum_is_sampled_out flag it stores in LocalStorageUtils.
 */
package com.obterex.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obterex.sdk.rum.RumSampler;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import host.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ObterexRumWrapperTest {

    @Test
    public void defaultConfigAndBothServiceMonitoringFormsReachRumServer() throws Exception {
        Activity activity = TestHost.setUp();
        // The log URL points at the test backend's RUM path, where demo_rum lines are collected.
        // demo-rum comes back as each event's app_id.
        ObterexRumWrapper.setRUMDefaultConfig(activity, "demo-rum", "demo-rum-key", "demo_rum", "1.0",
                "https://" + TestHost.backend().domain() + "/log/rum", 1);
        // Short form: name, URL, status and three numbers. The first number comes back as
        // properties.http_latency.
        ObterexRumWrapper.traceServiceMonitoring("login", "https://game.test/login", "200", 120, 10, 20);
        JSONObject shortForm = new JSONObject(TestHost.waitForLog("demo_rum", "\"service_name\":\"login\""));
        assertEquals("demo-rum", shortForm.getString("app_id"));
        assertEquals(120, shortForm.getJSONObject("properties").getInt("http_latency"));

        // Long form adds user, request and session ids plus two timestamps. req-1 picks out its
        // line, and received_ts keeps 1080.
        ObterexRumWrapper.traceServiceMonitoring("pay", "https://game.test/pay", "500", 80, 1, 2, "u1", "req-1", "s1", 1000L, 1080L);
        JSONObject longForm = new JSONObject(TestHost.waitForLog("demo_rum", "req-1")).getJSONObject("properties");
        assertEquals("u1", longForm.getString("target_user_id"));
        assertEquals(1080L, longForm.getLong("received_ts"));
    }

    /** A rate of 0.9999 keeps all but one device in ten thousand; the verdict is drawn anew when the rate changes. */
    @Test
    public void sampleRateKeepsItsShareOfDevices() throws Exception {
        // The sampler stores its verdict through the current activity, so that activity is set
        // before the loop.
        ContextUtils.setCurrentActivity(TestHost.setUp());
        int sampledOut = 0;
        for (int i = 0; i < 2000; i++) {
            // Switching to 1 and then to 0.9999 changes the rate every round, forcing a fresh
            // draw. At 0.9999, about 2000 × 0.0001 = 0.2 devices are expected out, so the bound of
            // fewer than 10 leaves wide slack.
            RumSampler.getInstance().initialize(new JSONObject("{\"sample_rate\":1}"));
            RumSampler.getInstance().initialize(new JSONObject("{\"sample_rate\":0.9999}"));
            if (LocalStorageUtils.retrieveBoolean("rum_is_sampled_out", false)) {
                sampledOut++;
            }
        }
        assertTrue("sampled out: " + sampledOut, sampledOut < 10);
    }

    @Test
    public void connectivityBroadcastGivesNetworkSwitchEvent() throws Exception {
        Activity activity = TestHost.setUp();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts on a connected Wi-Fi network, so the installed SDK records WIFI as the source
        // state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestHost.installSdk(activity);
        // Clearing the active network and then broadcasting the change moves the state to NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        JSONObject properties = new JSONObject(TestHost.waitForLog("demo_rum", "network_switch")).getJSONObject("properties");
        assertEquals("WIFI", properties.getString("source_state"));
        assertEquals("NONE", properties.getString("current_state"));
    }
}
