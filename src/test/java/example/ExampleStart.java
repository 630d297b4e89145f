package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.ApiUrls;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;
import com.downjoy.Downjoy;
import com.obterex.notification.NotificationServiceBridge;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.unity3d.ObterexAdjustWrapper;
import com.obterex.sdk.unity3d.ObterexBiWrapper;
import com.obterex.sdk.unity3d.ObterexFacebookWrapper;
import com.obterex.sdk.unity3d.ObterexGoogleiabWrapper;
import com.obterex.sdk.unity3d.ObterexHelpshiftWrapper;
import com.obterex.sdk.unity3d.ObterexSdkUtilsWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.obterex.sdk.unity3d.ObterexThirdPartyPaymentWrapper;
import com.unity3d.player.UnityPlayer;

import host.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;
import backend.LogServer;
import social.FacebookPlatform;

/**
 * The start: plays the host, a Unity game, under Robolectric against the backend stand-in, and
 * prints each message the game receives and each line the log servers receive. Not a test; run it
 * alone with: mvn -B test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    /**
     * Marked as a test only so the Robolectric runner starts it. It asserts nothing and fails only
     * when a waitFor gives up after 10 seconds.
     */
    @Test
    public void start() {
        // The backend stand-in on loopback, trusted by this host; Unity's activity as the game's.
        BackendServer backend = TestHost.backend();
        // This calls startHost rather than TestHost.setUp, so no reset() runs and the static state
        // is as loaded; that holds when this class runs alone in its own JVM.
        Activity activity = TestHost.startHost(new Intent(Intent.ACTION_MAIN));
        System.out.println("UnityPlayer.currentActivity = " + UnityPlayer.currentActivity);

        // Obterex SDK core: install, lifecycle, a login and a BI event.
        ObterexSdkWrapper.setGameObject("ObterexSdk");
        ObterexSdkWrapper.setSDKConfigServerEndpoint(backend.domain());
        ObterexSdkWrapper.install(activity, "1001", "demo-game-key", "production");
        ObterexSdkWrapper.onStart(activity);
        ObterexSdkWrapper.onResume(activity);
        // Waits for either answer, so the example goes on after an install error too; only 10
        // seconds with neither answer stops it.
        TestHost.waitFor("install", () -> TestHost.message("OnObterexSdkInstallSuccess") != null
                || TestHost.message("OnObterexSdkInstallError") != null);
        ObterexSdkWrapper.logUserLogin("10001");
        ObterexBiWrapper.traceEvent("tutorial_done", "{\"step\":3}");

        // Accounts: the passport stand-in; a first launch's session, the device's express account,
        // then binding Facebook, which nobody is signed in to (only a test signs a player in).
        ObterexSdkWrapper.setSDKPassportServerEndpoint(backend.domain());
        ObterexAccountWrapper.setGameObject("ObterexAccount");
        ObterexAccountWrapper.openSession();
        ObterexAccountWrapper.login(0);
        TestHost.waitFor("login", () -> TestHost.message("OnAccountLoginSuccess") != null
                || TestHost.message("OnAccountLoginError") != null);
        ObterexAccountWrapper.bind(2);
        TestHost.waitFor("bind", () -> TestHost.message("OnAccountBindAccountSuccess") != null
                || TestHost.message("OnAccountBindAccountError") != null);

        // Facebook: with nobody signed in, the calls answer with their errors; the event is logged.
        ObterexFacebookWrapper.setGameObject("ObterexFacebook");
        System.out.println("Facebook friends permission " + ObterexFacebookWrapper.hasFriendsPermission());
        ObterexFacebookWrapper.getUserData();
        ObterexFacebookWrapper.logEvent("example_event");
        System.out.println("Facebook events " + FacebookPlatform.events);

        // Device utilities and local notifications: what the device says, the advertising ID, an
        // alert, and a notification scheduled in 60 seconds.
        ObterexSdkUtilsWrapper.setGameObject("ObterexSdkUtils");
        System.out.println("device " + ObterexSdkUtilsWrapper.getDeviceName() + ", "
                + ObterexSdkUtilsWrapper.getOsName() + " " + ObterexSdkUtilsWrapper.getOsVersion() + ", "
                + ObterexSdkUtilsWrapper.getDeviceType() + ", " + ObterexSdkUtilsWrapper.getDisplayWidth() + "x"
                + ObterexSdkUtilsWrapper.getDisplayHeight() + ", " + ObterexSdkUtilsWrapper.getLanguage() + "-"
                + ObterexSdkUtilsWrapper.getCountry() + ", " + ObterexSdkUtilsWrapper.getCurrentTimeZone());
        ObterexSdkUtilsWrapper.getGAID();
        ObterexSdkUtilsWrapper.showAlert("Notice", "Welcome back", "OK");
        NotificationServiceBridge notifications = new NotificationServiceBridge();
        notifications.startNotificationSerivce();
        notifications.sendNotification("daily", "Energy full", "Come back and play", "{\"gift\":1}", "", 60);

        // Payment, Adjust, Helpshift: Google billing (the player doesn't pay), third-party payment
        // (the purchase stays pending), attribution, a support screen.
        ObterexSdkWrapper.setSDKPaymentServerEndpoint(backend.domain());
        ObterexAdjustWrapper.adjustPreInit("app-token", "first-launch", "tracker");
        ObterexAdjustWrapper.adjustTrackEvent("level-up");
        ObterexGoogleiabWrapper.setGameObject("ObterexGoogleiab");
        ObterexGoogleiabWrapper.startHelper();
        ObterexGoogleiabWrapper.buy("gem_100", "cargo-1");
        ObterexThirdPartyPaymentWrapper.setGameObject("ObterexThirdParty");
        ObterexThirdPartyPaymentWrapper.show("cargo-3");
        ObterexHelpshiftWrapper.showFAQs();

        // 37 msdk: the game's Java code calls BelvaZoCore (channel Dcn over the Downjoy stand-in,
        // whose dialogs the host answers as the player would; nobody is signed in to Downjoy and
        // nothing is paid, as only a test may set those).
        activity.setContentView(new FrameLayout(activity));
        // Robolectric answers checkPermission with denied until a permission is granted through
        // the shadow application; this grants INTERNET.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // These static URLs are set before init and keep their value for the rest of the JVM. They
        // use the plain HTTP port, not the HTTPS host:port that the setSDK*ServerEndpoint calls
        // take.
        ApiUrls.verifyTokenUrl = backend.httpBase() + "/msdk/verifyToken";
        ApiUrls.orderUrl = backend.httpBase() + "/msdk/order";
        BelvaZoCore.init(activity, new InitBean("demo-37-key", "dj-appid", "dj-merchant", "1"), printing("init"));
        // msdkResults only grows and is never cleared, so 1, 2 and 3 entries mean init, login and
        // pay have answered. This counting holds only in a fresh JVM.
        TestHost.waitFor("msdk init", () -> msdkResults.size() == 1);
        BelvaZoCore.login(activity, printing("login"));
        // Login must have shown an alert by now: with no dialog shown, getLatestAlertDialog gives
        // null and this line throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("msdk login", () -> msdkResults.size() == 2);
        HashMap<String, String> role = new HashMap<String, String>();
        role.put(BelvaZoCore.INFO_SERVERID, "S1");
        role.put(BelvaZoCore.INFO_SERVERNAME, "S1 server");
        role.put(BelvaZoCore.INFO_ROLEID, "R1");
        role.put(BelvaZoCore.INFO_ROLENAME, "hero");
        role.put(BelvaZoCore.INFO_ROLELEVEL, "10");
        role.put(BelvaZoCore.INFO_ROLE_TIME_CREATE, "1500000000");
        BelvaZoCore.submitRoleInfo(role);
        System.out.println("Downjoy role data " + Downjoy.getInstance().getLastRoleData());
        BelvaZoCore.pay(activity, "A1", "60 gems", "gem", "S1", "S1 server", "", "R1", "hero", 10, 6f, 10, printing("pay"));
        // Pay may answer at once or first show a dialog; either one ends the wait.
        TestHost.waitFor("msdk pay", () -> msdkResults.size() == 3 || ShadowAlertDialog.getLatestAlertDialog().isShowing());
        if (msdkResults.size() < 3) { // Downjoy's pay dialog: the player presses pay
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestHost.waitFor("msdk pay", () -> msdkResults.size() == 3);
        }
        for (String result : msdkResults) {
            System.out.println("BelvaZoCore " + result);
        }

        ObterexSdkWrapper.onPause(activity);
        ObterexSdkWrapper.onStop(activity);

        // Gives background work 1.5 seconds to send its messages and log lines; anything that
        // arrives later is not printed.
        TestHost.idle(1500);
        // The list is read under the same lock that TestHost.message takes.
        synchronized (UnityPlayer.messages) {
            for (String message : new ArrayList<String>(UnityPlayer.messages)) {
                System.out.println("UnitySendMessage " + message);
            }
        }
        for (String line : LogServer.received()) {
            System.out.println("log " + line);
        }
    }

    /**
     * Shared by every listener from printing(); entries are appended in the order the callbacks
     * run.
     */
    private static final List<String> msdkResults = new ArrayList<String>();

    /** A listener that keeps the result of a BelvaZoCore call in msdkResults. */
    private static SQResultListener printing(final String call) {
        return new SQResultListener() {
            public void onSuccess(Bundle bundle) {
                msdkResults.add(call + " success " + bundle);
            }

            public void onFailture(int code, String msg) {
                msdkResults.add(call + " failure " + code + " " + msg);
            }
        };
    }
}
