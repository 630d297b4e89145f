/*
 * Robolectric tests for ObterexSdkWrapper's install and what follows from it. They cover where the
 * config comes from (config server, stored config, or the default config as a last resort) and the
 * success or error message sent to the game object. They also cover push registration, settings
 * read after install, lifecycle calls held until install, and user calls turned into BI lines. The
 * local install helper does in order what a game does: set the game object, set the config
 * endpoint, then install. localhost:1 serves as an endpoint that never answers.
 */
package com.obterex.sdk.unity3d;

import static host.TestHost.GAME_ID;
import static host.TestHost.GAME_KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.cloud.messaging.CloudMessaging;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import host.TestHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ObterexSdkWrapperTest {

    /**
     * GAME_KEY and production are fixed; only the endpoint and game id vary between tests.
     */
    private static void install(Activity activity, String endpoint, String gameId) {
        ObterexSdkWrapper.setGameObject("Game");
        ObterexSdkWrapper.setSDKConfigServerEndpoint(endpoint);
        ObterexSdkWrapper.install(activity, gameId, GAME_KEY, "production");
    }

    @Test
    public void installLoadsConfigFromServerThenFromCacheOnNextLaunch() {
        // installSdk uses the reachable test backend, whose config enables bi and rum with app tag
        // demo.
        TestHost.installSdk(TestHost.setUp());
        assertTrue(ObterexSdk.isModuleEnabled("bi") && ObterexSdk.isModuleEnabled("rum"));
        assertEquals("demo", ObterexSdk.biAppTag);

        // Next launch: the process state is gone, the stored config is not; it answers at once.
        TestHost.reset();
        // The server cannot be reached here, so this success can only come from the config stored
        // by the first install. Its payload is an empty string.
        install(TestHost.startHost(new Intent(Intent.ACTION_MAIN)), "localhost:1", GAME_ID);
        assertEquals("", TestHost.message("OnObterexSdkInstallSuccess"));
        assertTrue(ObterexSdk.isModuleEnabled("rum"));
    }

    @Test
    public void unreachableServerWithoutCacheGivesInstallError() throws Exception {
        // Fresh state: no stored config and no default config, with the server unreachable.
        install(TestHost.setUp(), "localhost:1", GAME_ID);
        JSONObject error = new JSONObject(TestHost.waitForMessage("OnObterexSdkInstallError"));
        // Code 101 goes with the connect-failure message, and isSdkInstalled stays false after the
        // error.
        assertEquals(101, error.getInt("errorCode"));
        assertEquals("Failed to connect to config server", error.getString("errorLocalizedMsg"));
        assertFalse(ObterexSdkWrapper.isSdkInstalled());
    }

    @Test
    public void unknownGameIsRefusedAndDefaultConfigIsTheLastResort() throws Exception {
        Activity activity = TestHost.setUp();
        // The server is reachable but refuses the unknown game id 999 with 102, a different code
        // from the connect failure.
        install(activity, TestHost.backend().domain(), "999");
        assertEquals(102, new JSONObject(TestHost.waitForMessage("OnObterexSdkInstallError")).getInt("errorCode"));

        // Lists only bi, so rum stays off below. The bi log URL need not answer for install to
        // succeed.
        ObterexSdkWrapper.setDefaultConfig("{\"modules\":[\"bi\"],\"bi\":{\"bi_app_tag\":\"fallback\","
                + "\"bi_app_key\":\"k\",\"data_version\":\"2.0\",\"log_server_url\":\"https://localhost:1/log/bi\"}}");
        // Server unreachable and the refused install stored nothing, so the default config is what
        // installs.
        install(activity, "localhost:1", GAME_ID);
        TestHost.waitForMessage("OnObterexSdkInstallSuccess");
        assertTrue(ObterexSdk.isModuleEnabled("bi"));
        assertFalse(ObterexSdk.isModuleEnabled("rum"));
        assertEquals("fallback", ObterexSdk.biAppTag);
    }

    @Test
    public void pushRegistrationAndMessagesReachTheGame() throws Exception {
        TestHost.installSdk(TestHost.setUp(CloudMessaging.class));
        // Sent during install. Its pushToken is then used to deliver a message.
        JSONObject registered = new JSONObject(TestHost.message("OnObterexPushRegisterReady"));
        assertTrue(registered.getBoolean("isRegister"));
        // send returns true on delivery. The SDK then forwards the channel and text to the game as
        // a message.
        assertTrue(CloudMessaging.send(registered.getString("pushToken"), "news", "Double gems today"));
        JSONObject message = new JSONObject(TestHost.message("OnObterexSdkReceiveNotificationMessage"));
        assertEquals("news", message.getString("channel"));
        assertEquals("Double gems today", message.getString("message"));
    }

    @Test
    public void modulesWithoutTheirKeysFailQuietly() throws Exception {
        Activity activity = TestHost.setUp(CloudMessaging.class);
        // push and bi are both listed with empty sections, so neither has its keys.
        ObterexSdkWrapper.setDefaultConfig("{\"modules\":[\"push\",\"bi\"],\"push\":{},\"bi\":{}}");
        install(activity, "localhost:1", GAME_ID);
        JSONObject registered = new JSONObject(TestHost.waitForMessage("OnObterexPushRegisterReady"));
        // Push still reports, with isRegister false and INVALID_SENDER in place of a token.
        assertFalse(registered.getBoolean("isRegister"));
        assertEquals("INVALID_SENDER", registered.getString("pushToken"));

        // The BI that failed to initialize lets a session's activity stop.
        ObterexSdkWrapper.logUserLogin("u1");
        ObterexSdkWrapper.onStop(activity);
        // Runs pending work; the test passes as long as nothing throws.
        TestHost.idle(0);
    }

    @Test
    public void settingsTakeEffectWhereTheyAreRead() throws Exception {
        Activity activity = TestHost.setUp();
        // Every setting goes in before install. The asserts after install show each one took
        // effect where it is read.
        ObterexSdkWrapper.setSDKPassportServerEndpoint("passport.test");
        ObterexSdkWrapper.setSDKPaymentServerEndpoint("pay.test");
        ObterexSdkWrapper.setGameLanguage(ObterexSdk.ObterexLanguage.Japanese.ordinal());
        ObterexSdkWrapper.setGamePackageChannel("store-a");
        // The second argument is read back as ObterexSdk.configServerTs.
        ObterexSdkWrapper.obterexSDKInit("{\"account_cache_timeout\":60,\"account_session_refreshable\":true}", "1700000000");
        // obterexSDKInit alone does not count as installed.
        assertFalse(ObterexSdkWrapper.isSdkInstalled());
        TestHost.installSdk(activity);
        assertTrue(ObterexSdkWrapper.isSdkInstalled());

        assertEquals("https://passport.test/client_api.php?ver=3", RuntimeConstantsUtils.getPassportClientEndpoint());
        assertEquals("https://pay.test/callback/googleplayiap/", ObterexSdk.paymentServerEndpoint);
        assertEquals(60, ObterexSdk.accountCacheTimeout);
        assertEquals(1700000000L, ObterexSdk.configServerTs);
        assertTrue(ObterexSdk.accountSessionRefreshable);
        ObterexSdkWrapper.logUserLogin("u1");
        JSONObject properties = new JSONObject(TestHost.waitForLog("demo.core", "session_start")).getJSONObject("properties");
        // The Japanese ordinal gives lang ja in session_start, and the package channel passes
        // through unchanged.
        assertEquals("ja", properties.getString("lang"));
        assertEquals("store-a", properties.getString("package_channel"));
    }

    @Test
    public void lifecycleIsQueuedUntilInstallAndIntentReachesGame() throws Exception {
        TestHost.setUp();
        // Started by a VIEW intent that carries a deep link with a code parameter.
        Activity activity = TestHost.startHost(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://open?code=XYZ")));
        ObterexSdkWrapper.onStart(activity);
        ObterexSdkWrapper.onResume(activity);
        // Before install, onStart and onResume send nothing.
        assertNull(TestHost.log("demo_rum", "app_foreground"));
        TestHost.installSdk(activity);
        // Install replays the held lifecycle calls, so app_foreground is sent. It also hands the
        // deep link URL to the game.
        TestHost.waitForLog("demo_rum", "app_foreground");
        assertEquals("demo://open?code=XYZ", TestHost.message("OnObterexSdkReceiveDeepLinkURL"));

        ObterexSdkWrapper.logUserLogin("u1");
        // Login turns the deep link into a marketing message. label is the code parameter XYZ, and
        // fpid is the user who just logged in.
        JSONObject marketing = new JSONObject(TestHost.message("OnObterexSdkReceiveMarketingMessage"));
        assertEquals("demo", marketing.getString("channel"));
        assertEquals("XYZ", marketing.getString("label"));
        assertEquals("u1", marketing.getString("fpid"));
        TestHost.waitForLog("demo.core", "session_start");

        ObterexSdkWrapper.onPause(activity);
        ObterexSdkWrapper.onStop(activity);
        // Pause and stop send app_background to RUM and end the BI session.
        TestHost.waitForLog("demo_rum", "app_background");
        TestHost.waitForLog("demo.core", "session_end");
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void userEventsBecomeBiEvents() throws Exception {
        TestHost.installSdk(TestHost.setUp());
        ObterexSdkWrapper.logNewUser("u2");
        JSONObject newUser = new JSONObject(TestHost.waitForLog("demo.core", "\"event\":\"new_user\""));
        // The zh-rCN qualifier becomes zh_CN, language and region joined by an underscore.
        assertEquals("zh_CN", newUser.getJSONObject("properties").getString("lang"));
        ObterexSdkWrapper.logUserLogin("u2");
        // Login also sends a custom eas_report line.
        TestHost.waitForLog("demo.custom", "eas_report");
        // User info stored here (server s1, game user g1, level 12) is merged into the payment
        // line below.
        ObterexSdkWrapper.logUserInfoUpdate("s1", "g1", "Ann", "12", "", true, null);
        ObterexSdkWrapper.logPayment("gem_pack", "order-1", "cargo", "{\"real_amount\":\"4.99\","
                + "\"real_currency\":\"USD\",\"virtual_currency\":\"gems\",\"payment_type\":\"iap\"}");
        // order-1 picks out the payment's core line. user_id comes from the login, and real_amount
        // arrives as amount.
        JSONObject kpi = new JSONObject(TestHost.waitForLog("demo.core", "order-1"));
        assertEquals("u2", kpi.getString("user_id"));
        assertEquals("4.99", kpi.getJSONObject("properties").getString("amount"));
        assertEquals("12", kpi.getJSONObject("properties").getString("level"));
        assertEquals("s1", kpi.getJSONObject("properties").getString("gameserver_id"));
        assertEquals("g1", kpi.getJSONObject("properties").getString("game_user_id"));
        TestHost.waitForLog("demo.finance", "order-1");
        // Logout ends the session opened at login.
        ObterexSdkWrapper.logUserLogout();
        TestHost.waitForLog("demo.core", "session_end");
    }
}
