/*
 * Robolectric tests that drive ObterexBiWrapper and ObterexSdkWrapper, then check which lines the
 * log server received. TestHost.waitForLog blocks until a received line matches a tag and a
 * fragment, and returns that line's JSON body. The local count helper scans LogServer.received for
 * exact tallies. Call order matters here. The actionLog switch goes to obterexSDKInit before
 * install. The pause test also relies on events saved at onPause surviving TestHost.reset into a
 * second launch.
 */
package com.obterex.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import backend.LogServer;

import host.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The log server keeps only lines whose batch is signed with the app's key, so arrival shows the signing. */
@RunWith(RobolectricTestRunner.class)
public class ObterexBiWrapperTest {

    /**
     * Covers all three trace calls under a single install. The init flag is passed first; without
     * it, as in the last test, the action is dropped.
     */
    @Test
    public void traceEventLogAndActionReachLogServerSigned() throws Exception {
        Activity activity = TestHost.setUp();
        ObterexSdkWrapper.obterexSDKInit("{\"is_bi_actionLog_report\":true}", null);
        TestHost.installSdk(activity);
        ObterexBiWrapper.traceEvent("level_up", "{\"level\":5}");
        // app_id is demo, the same tag that prefixes the demo.custom, demo.game and demo.action
        // log tags. The traced JSON arrives under properties.
        JSONObject event = new JSONObject(TestHost.waitForLog("demo.custom", "level_up"));
        assertEquals(5, event.getJSONObject("properties").getInt("level"));
        assertEquals("demo", event.getString("app_id"));

        ObterexBiWrapper.traceLog("{\"raw\":1}");
        // traceLog sends its string unchanged, so the whole line body equals the input.
        assertEquals("{\"raw\":1}", TestHost.waitForLog("demo.game", "raw"));

        ObterexBiWrapper.traceAction("open_shop", "{\"from\":\"menu\"}");
        JSONObject action = new JSONObject(TestHost.waitForLog("demo.action", "open_shop"));
        // For actions, the second argument lands under ext rather than properties.
        assertEquals("menu", action.getJSONObject("ext").getString("from"));

        // Traced events take the device's ids to the log server only, not to the readable system log.
        String androidId = event.getJSONObject("properties").getString("android_id");
        // Checks both tags the event classes log under. The android_id read back from the sent
        // event must appear in none of their messages, and each message doubles as the failure
        // text.
        for (String tag : new String[]{"BiBaseEvent", "RumBaseEvent"}) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                assertFalse(item.msg, item.msg.contains(androidId));
            }
        }
    }

    /** One launch with a BI that sends only at ten events (actions too), against the log server. */
    private static void launch(Activity activity) {
        // With both thresholds at 10, a lone action stays queued instead of being sent. It can
        // then only survive through what onPause saves. localhost:1 does not answer, so install
        // uses the default config set just below.
        ObterexSdkWrapper.obterexSDKInit("{\"is_bi_actionLog_report\":true,\"bi_actionLog_threshold\":10}", null);
        ObterexSdkWrapper.setDefaultConfig("{\"modules\":[\"bi\"],\"bi\":{\"bi_app_tag\":\"demo\",\"bi_app_key\":\"demo-bi-key\","
                + "\"data_version\":\"2.0\",\"log_server_url\":\"https://" + TestHost.backend().domain() + "/log/bi\",\"cache_threshold\":10}}");
        ObterexSdkWrapper.setGameObject("Game");
        ObterexSdkWrapper.setSDKConfigServerEndpoint("localhost:1");
        ObterexSdkWrapper.install(activity, TestHost.GAME_ID, TestHost.GAME_KEY, "production");
        // Blocks until the game object gets the install success message, so traces that follow go
        // to an installed SDK.
        TestHost.waitForMessage("OnObterexSdkInstallSuccess");
    }

    /**
     * Matches the tag plus one space at the start of a line. For example, count("demo.core",
     * "session_end") counts lines that begin with "demo.core " and contain session_end.
     */
    private static long count(String tag, String fragment) {
        return LogServer.received().stream().filter(line -> line.startsWith(tag + " ") && line.contains(fragment)).count();
    }

    @Test
    public void queuedEventsAreSavedOnPauseAndEachIsSentOnce() {
        Activity activity = TestHost.setUp();
        launch(activity);
        // With threshold 10, this one action stays in the queue; onPause has to persist it.
        ObterexBiWrapper.traceAction("open_shop", null);
        ObterexSdkWrapper.onPause(activity);

        // Next launch: the process state is gone, the saved events are not.
        TestHost.reset();
        // A fresh host activity started by a MAIN intent stands in for the relaunched game.
        activity = TestHost.startHost(new Intent(Intent.ACTION_MAIN));
        launch(activity);
        // onResume plus login open the first session. onStop ends it, and the saved action is sent
        // with that flush.
        ObterexSdkWrapper.onResume(activity);
        ObterexSdkWrapper.logUserLogin("u1");
        ObterexSdkWrapper.onStop(activity);
        TestHost.waitForLog("demo.action", "open_shop");
        // A second start/stop pair makes a second session. If the saved action were sent again on
        // this flush, the final count would be 2, not 1.
        ObterexSdkWrapper.onStart(activity);
        ObterexSdkWrapper.onStop(activity);
        TestHost.waitFor("second session end", () -> count("demo.core", "session_end") >= 2);
        // Gives late duplicates time to arrive before the exact counts.
        TestHost.idle(300);
        // One session_start for each of the two sessions.
        assertEquals(2, count("demo.core", "session_start"));
        assertEquals(1, count("demo.action", "open_shop"));
    }

    @Test
    public void paymentEventGoesToCoreAndFinanceWhileOffOrMalformedCallsSendNothing() {
        Activity activity = TestHost.setUp();
        // Traced before install, this log must never be sent, not even once install has finished.
        ObterexBiWrapper.traceLog("{\"early\":1}");
        TestHost.installSdk(activity);
        // No obterexSDKInit with the actionLog switch ran in this test, so the action is dropped.
        ObterexBiWrapper.traceAction("open_shop", null);
        // Properties that are not valid JSON make the event go unsent.
        ObterexBiWrapper.traceEvent("broken", "not json");
        // A payment event is sent under both the core and the finance tags.
        ObterexBiWrapper.traceEvent("payment", "{\"amount\":\"1\"}");
        TestHost.waitForLog("demo.core", "\"event\":\"payment\"");
        TestHost.waitForLog("demo.finance", "\"event\":\"payment\"");
        // The idle lets any wrongly sent line arrive before the null checks below.
        TestHost.idle(300);
        assertNull(TestHost.log("demo.game", "early"));
        assertNull(TestHost.log("demo.action", "open_shop"));
        assertNull(TestHost.log("demo.custom", "broken"));
    }
}
