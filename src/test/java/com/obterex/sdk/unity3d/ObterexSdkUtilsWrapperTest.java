/*
 * Robolectric tests for ObterexSdkUtilsWrapper's device getters, its advertising-ID callback and
 * its alert dialog. Device facts are fixed through Robolectric qualifiers and shadows (memory,
 * build, telephony, time zone) and compared with the strings the wrapper returns. Callbacks go to
 * the game object named Utils and are read back with TestHost.message or waitForMessage.
 * setGameObject therefore comes before any call that answers by message.
 */
package com.obterex.sdk.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import host.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ObterexSdkUtilsWrapperTest {

    /** The host activity, the SDK installed as the game does it, and the game object set. */
    private static Activity installed() {
        Activity activity = TestHost.setUp(ObterexSdkUtilsWrapper.class);
        TestHost.installSdk(activity);
        ObterexSdkUtilsWrapper.setGameObject("Utils");
        return activity;
    }

    /** Each getter answers what the device says; the masks pick the screen layout bits. */
    @Test
    @Config(qualifiers = "fr-rCA-xlarge-long-land-xhdpi")
    public void gettersAnswerFromTheDevice() {
        Activity activity = installed();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Chosen so the expected strings are easy to derive: 4 × 2^30 = 4294967296 total, and 2^30
        // = 1073741824 available.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Tab 10");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // TimeZone.setDefault changes the zone for the whole JVM, so the old zone is saved here
        // and restored in the finally below.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Toronto"));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        assertEquals("4294967296", ObterexSdkUtilsWrapper.getTotalMemory());
        assertEquals("1073741824", ObterexSdkUtilsWrapper.getAvailableMemory());
        // Manufacturer and model are joined by a single space.
        assertEquals("Acme Tab 10", ObterexSdkUtilsWrapper.getDeviceName());
        assertEquals("android", ObterexSdkUtilsWrapper.getOsName());
        assertEquals(android.os.Build.VERSION.RELEASE, ObterexSdkUtilsWrapper.getOsVersion());
        // Language and country both come from the fr-rCA qualifier.
        assertEquals("fr", ObterexSdkUtilsWrapper.getLanguage());
        assertEquals("CA", ObterexSdkUtilsWrapper.getCountry());
        // xlarge with long gives tablet. normalScreenIsPhone shows normal with notlong giving
        // phone.
        assertEquals("tablet", ObterexSdkUtilsWrapper.getDeviceType());
        assertEquals("xlarge", ObterexSdkUtilsWrapper.getScreenSize());
        // Reports the long/notlong layout bit, not land/port: it is long here even though the
        // qualifier is land.
        assertEquals("long", ObterexSdkUtilsWrapper.getScreenOrientation());
        // xhdpi is Android's 320 dpi density bucket.
        assertEquals("320", ObterexSdkUtilsWrapper.getScreenDensity());
        // land makes width exceed height, so the two getters below cannot pass by returning each
        // other's value.
        assertTrue(metrics.widthPixels > metrics.heightPixels);
        assertEquals(String.valueOf(metrics.widthPixels), ObterexSdkUtilsWrapper.getDisplayWidth());
        assertEquals(String.valueOf(metrics.heightPixels), ObterexSdkUtilsWrapper.getDisplayHeight());
        assertEquals("9774d56d682e549c", ObterexSdkUtilsWrapper.getAndroidID());
        // The device id that was set on the telephony shadow above.
        assertEquals("356938035643809", ObterexSdkUtilsWrapper.getAndroidIMEI());
        // Only the time zone assertion needs the restore, so only it is wrapped.
        try {
            assertEquals("America/Toronto", ObterexSdkUtilsWrapper.getCurrentTimeZone());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The other side of the mask rules: a normal, not long screen is a phone's. */
    @Test
    @Config(qualifiers = "normal-notlong-port")
    public void normalScreenIsPhone() {
        installed();
        // Both getters return the qualifier's own words, normal and notlong.
        assertEquals("phone", ObterexSdkUtilsWrapper.getDeviceType());
        assertEquals("normal", ObterexSdkUtilsWrapper.getScreenSize());
        assertEquals("notlong", ObterexSdkUtilsWrapper.getScreenOrientation());
    }

    /**
     * The advertising ID reaches the game, and the next call answers from the cache. Before
     * install (no current activity) the lookup fails: "error", and the next call tries again.
     */
    @Test
    public void getGaidSendsIdThenAnswersFromCache() {
        // No installSdk yet, so there is no current activity for the lookup.
        Activity activity = TestHost.setUp(ObterexSdkUtilsWrapper.class);
        ObterexSdkUtilsWrapper.setGameObject("Utils");
        ObterexSdkUtilsWrapper.getGAID();
        assertEquals("error", TestHost.waitForMessage("OnObterexSdkUtilsGetGaidCallback"));

        TestHost.installSdk(activity);
        // Drops the earlier error so the wait below can only see the new answer.
        UnityPlayer.messages.clear();
        ObterexSdkUtilsWrapper.getGAID();
        // The ID a lookup gives at this moment, compared with what the callback sent.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertEquals(id, TestHost.waitForMessage("OnObterexSdkUtilsGetGaidCallback"));

        // A new lookup would now give another ID; the cache answers at once instead.
        activity.getSharedPreferences("advertising_id_client", Context.MODE_PRIVATE).edit().clear().commit();
        UnityPlayer.messages.clear();
        ObterexSdkUtilsWrapper.getGAID();
        // message, not waitForMessage: the answer must already be there with no wait, even though
        // the stored lookup state was just cleared.
        assertEquals(id, TestHost.message("OnObterexSdkUtilsGetGaidCallback"));
    }

    /**
     * Depth-first walk that adds a view before its children, covering every descendant.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The dialog shows the title, message and button text; the button closes it. */
    @Test
    public void showAlertShowsDialogThatButtonCloses() {
        installed();
        ObterexSdkUtilsWrapper.showAlert("Notice", "Server restarts soon", "OK");
        // The dialog appears asynchronously, so the test waits until Robolectric has one.
        TestHost.waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<View> views = new ArrayList<View>();
        collect(dialog.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<String>();
        Button button = null;
        for (View v : views) {
            // Only shown TextViews count. Button extends TextView, which is how OK gets into
            // texts.
            if (v instanceof TextView && v.isShown()) {
                texts.add(((TextView) v).getText().toString());
            }
            // Keeps the last Button in walk order; that is the one clicked below.
            if (v instanceof Button) {
                button = (Button) v;
            }
        }
        assertTrue(texts.toString(), texts.containsAll(List.of("Notice", "Server restarts soon", "OK")));
        button.performClick();
        assertFalse(dialog.isShowing());
    }
}
