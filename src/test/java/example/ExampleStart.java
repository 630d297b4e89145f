package example;

import android.app.Activity;
import android.content.Intent;

import com.google.play.billing.PlayBilling;
import com.obterex.sdk.unity3d.ObterexAdjustWrapper;
import com.obterex.sdk.unity3d.ObterexBiWrapper;
import com.obterex.sdk.unity3d.ObterexGoogleiabWrapper;
import com.obterex.sdk.unity3d.ObterexHelpshiftWrapper;
import com.obterex.sdk.unity3d.ObterexSdkWrapper;
import com.obterex.sdk.unity3d.ObterexThirdPartyPaymentWrapper;
import com.thirdparty.payment.ThirdPartyPayment;
import com.unity3d.player.UnityPlayer;

import host.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import backend.BackendServer;
import backend.LogServer;

/**
 * The start: plays the host, a Unity game, under Robolectric against the backend stand-in, and
 * prints each message the game receives and each line the log servers receive. Not a test; run it
 * alone with: mvn -B test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void start() {
        // The backend stand-in on loopback, trusted by this host; Unity's activity as the game's.
        BackendServer backend = TestHost.backend();
        Activity activity = TestHost.startHost(new Intent(Intent.ACTION_MAIN));
        System.out.println("UnityPlayer.currentActivity = " + UnityPlayer.currentActivity);

        // Obterex SDK core: install, lifecycle, a login and a BI event.
        ObterexSdkWrapper.setGameObject("ObterexSdk");
        ObterexSdkWrapper.setSDKConfigServerEndpoint(backend.domain());
        ObterexSdkWrapper.install(activity, "1001", "demo-game-key", "production");
        ObterexSdkWrapper.onStart(activity);
        ObterexSdkWrapper.onResume(activity);
        TestHost.waitFor("install", () -> TestHost.message("OnObterexSdkInstallSuccess") != null
                || TestHost.message("OnObterexSdkInstallError") != null);
        ObterexSdkWrapper.logUserLogin("10001");
        ObterexBiWrapper.traceEvent("tutorial_done", "{\"step\":3}");

        // Payment, Adjust, Helpshift: Google billing (closed unpaid, then paid), third-party
        // payment, attribution, a support screen.
        ObterexSdkWrapper.setSDKPaymentServerEndpoint(backend.domain());
        ObterexAdjustWrapper.adjustPreInit("app-token", "first-launch", "tracker");
        ObterexAdjustWrapper.adjustTrackEvent("level-up");
        ObterexGoogleiabWrapper.setGameObject("ObterexGoogleiab");
        ObterexGoogleiabWrapper.startHelper();
        ObterexGoogleiabWrapper.buy("gem_100", "cargo-1");
        PlayBilling.setUserPays(true);
        ObterexGoogleiabWrapper.buy("gem_100", "s1", "cargo-2");
        ObterexThirdPartyPaymentWrapper.setGameObject("ObterexThirdParty");
        ThirdPartyPayment.setUserPays("gems_500");
        ObterexThirdPartyPaymentWrapper.show("cargo-3");
        ObterexHelpshiftWrapper.showFAQs();
        ObterexSdkWrapper.onPause(activity);
        ObterexSdkWrapper.onStop(activity);

        TestHost.idle(1500);
        synchronized (UnityPlayer.messages) {
            for (String message : new ArrayList<String>(UnityPlayer.messages)) {
                System.out.println("UnitySendMessage " + message);
            }
        }
        for (String line : LogServer.received()) {
            System.out.println("log " + line);
        }
    }
}
