/*
 * Checks two paths through ObterexSdk. In the first, a failed config request during install must
 * show up in the RUM log with its status and URL. In the second, callApi must refuse badly formed
 * names, modules that are not enabled and wrong method signatures, while a correct call reaches
 * RUM. Both tests start from TestHost.setUp and read the results back through the messages the
 * game receives and the log lines TestHost collects.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Bundle;

import com.obterex.sdk.unity3d.ObterexRumWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;

import host.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObterexSdkTest {

    @Test
    public void failedConfigRequestIsTracedToRumThroughCallApi() throws Exception {
        Activity activity = TestHost.setUp();
        // The fourth argument, "demo_rum", is the log name that waitForLog reads below. The last
        // argument is the RUM endpoint on the test backend, so the RUM event is still delivered
        // after the config request fails.
        ObterexRumWrapper.setRUMDefaultConfig(activity, "demo-rum", "demo-rum-key", "demo_rum", "1.0",
                "https://" + TestHost.backend().domain() + "/log/rum", 1);
        ObterexSdkWrapper.setGameObject("Game");
        // Nothing answers on localhost:1, so the config request made by install cannot connect;
        // that is what makes install report an error.
        ObterexSdkWrapper.setSDKConfigServerEndpoint("localhost:1");
        ObterexSdkWrapper.install(activity, TestHost.GAME_ID, TestHost.GAME_KEY, "production");
        TestHost.waitForMessage("OnObterexSdkInstallError");
        // The load_config event carries the outcome of that request. The SDK is expected to add
        // the /api/config path and the https scheme to the bare host:port given above.
        JSONObject properties = new JSONObject(TestHost.waitForLog("demo_rum", "load_config")).getJSONObject("properties");
        assertEquals("connect_error", properties.getString("http_status"));
        assertEquals("https://localhost:1/api/config", properties.getString("http_url"));
    }

    @Test
    public void callApiRefusesBadNamesDisabledModulesAndWrongSignatures() {
        TestHost.installSdk(TestHost.setUp());
        final List<ObterexError> errors = new ArrayList<ObterexError>();
        ObterexCallback callback = new ObterexCallback() {
            @Override
            public void onError(ObterexError error) {
                errors.add(error);
            }
        };
        // The name has no module.method form, so the reflective call is expected to give null
        // rather than throw.
        assertNull(ObterexSdk.callApi("rum", new Class[]{Bundle.class}, new Bundle()));
        // Here the module is named, but the call is still refused with null.
        assertNull(ObterexSdk.callApi("facebook.invite", new Class[0]));
        // This overload reports refusals through the callback, so each of the next three calls
        // should add exactly one error to the list.
        ObterexSdk.callApi("a.b.c", new Bundle(), callback);
        ObterexSdk.callApi("facebook.invite", new Bundle(), callback);
        // RUM.flush is called with a Bundle and a callback, which it does not accept. This third
        // error, at index 2, must be the reflection failure and not a name or module error.
        ObterexSdk.callApi("RUM.flush", new Bundle(), callback);
        assertEquals(3, errors.size());
        assertEquals(ObterexError.ReflectionError, errors.get(2));

        Bundle params = new Bundle();
        params.putString("rumServiceName", "by_name");
        // With the right parameter types the same reflective path works, and the service name in
        // the Bundle should appear in the RUM log.
        ObterexSdk.callApi("RUM.traceServiceMonitoringWithBundle", new Class[]{Bundle.class}, params);
        TestHost.waitForLog("demo_rum", "by_name");
    }
}
