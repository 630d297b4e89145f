/*
 * Checks the Adjust path. Pre-initialising twice tracks the first-launch event only once, the
 * game's own events reach Adjust in order, and the session_start event logged to demo.core carries
 * the Adjust adid.
 */
package com.obterex.sdk.marketing.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adjust.Adjust;
import com.obterex.sdk.unity3d.ObterexAdjustWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;

import host.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ObterexAdjustHelperTest {

    @Test
    public void tracksTheFirstLaunchOnceAndTheGamesEventsAndBiEventsCarryTheAdid() throws Exception {
        TestHost.installSdk(TestHost.setUp(ObterexAdjustHelper.class, Adjust.class));
        ObterexAdjustWrapper.adjustPreInit("app-token", "first-launch", "tracker");
        // The second pre-init with the same tokens must not track first-launch again. The list
        // below holds it once, followed by level-up.
        ObterexAdjustWrapper.adjustPreInit("app-token", "first-launch", "tracker");
        ObterexAdjustWrapper.adjustTrackEvent("level-up");
        assertEquals(Arrays.asList("first-launch", "level-up"), Adjust.trackedEvents);

        // Logging the user in writes session_start, whose adid must equal the one Adjust reports
        // and must not be null.
        ObterexSdkWrapper.logUserLogin("u1");
        JSONObject properties = new JSONObject(TestHost.waitForLog("demo.core", "session_start")).getJSONObject("properties");
        assertNotNull(Adjust.getAdid());
        assertEquals(Adjust.getAdid(), properties.getString("adid"));
    }
}
