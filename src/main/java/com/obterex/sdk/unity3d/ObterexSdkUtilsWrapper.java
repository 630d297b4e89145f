/*
 * Gives Unity static access to device details such as memory, device and OS names, locale, screen
 * metrics, Android identifiers and time zone. Most of them hand the current activity, the default
 * locale or a Configuration constant to DeviceUtils and return its string. Two calls answer
 * without a return value: getGAID sends the advertising ID to the Unity object named in
 * setGameObject, so setGameObject has to run first, and showAlert posts a dialog to the UI thread.
 * The advertising ID and the last dialog shown are kept in static fields shared by all callers.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.ReflectionUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import me.drakeet.materialdialog.MaterialDialog;

public class ObterexSdkUtilsWrapper {

    /**
     * Set only by setGameObject, to whatever activity is current at that moment; the getters below
     * look up the current activity afresh on each call instead.
     */
    private static Activity activity;
    /**
     * Name of the Unity object that receives OnObterexSdkUtilsGetGaidCallback; it stays null until
     * setGameObject runs.
     */
    private static String gameObject;

    public static void setGameObject(String gameObjectName) {
        ObterexSdkUtilsWrapper.activity = ContextUtils.getCurrentActivity();
        ObterexSdkUtilsWrapper.gameObject = gameObjectName;
    }

    public static String getTotalMemory() {
        return DeviceUtils.getTotalMemory();
    }

    public static String getAvailableMemory() {
        // Unlike the total-memory call above, this passes the current activity to DeviceUtils as
        // its context.
        return DeviceUtils.getAvailableMemory(ContextUtils.getCurrentActivity());
    }

    public static String getDeviceName() {
        return DeviceUtils.getDeviceName();
    }

    public static String getOsName() {
        return DeviceUtils.getOsName();
    }

    public static String getOsVersion() {
        return DeviceUtils.getOsVersion();
    }

    public static String getLanguage() {
        // Uses the JVM default locale, so a change made through Locale.setDefault elsewhere in the
        // process shows up here too.
        return DeviceUtils.getLanguage(Locale.getDefault());
    }

    public static String getCountry() {
        return DeviceUtils.getCountry(Locale.getDefault());
    }

    public static String getDeviceType() {
        return DeviceUtils.getDeviceType(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenSize() {
        return DeviceUtils.getScreenSize(Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    public static String getScreenOrientation() {
        return DeviceUtils.getScreenOrientation(Configuration.SCREENLAYOUT_LONG_MASK);
    }

    public static String getScreenDensity() {
        // With no current activity this is null and the next line throws NullPointerException; the
        // width and height getters below behave the same way.
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getScreenDensity(activity.getResources().getDisplayMetrics());
    }

    public static String getDisplayWidth() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getDisplayWidth(activity.getResources().getDisplayMetrics());
    }

    public static String getDisplayHeight() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getDisplayHeight(activity.getResources().getDisplayMetrics());
    }

    private static final String LOG_TAG = ObterexSdkUtilsWrapper.class.getSimpleName();
    private static String googlePlayAdId;

    /**
     * Answers through OnObterexSdkUtilsGetGaidCallback rather than a return value, because the
     * lookup blocks and so runs on its own thread. After one success the cached ID is sent
     * straight back. A failure sends "error" and leaves the cache null, so the next call tries
     * again.
     */
    public static void getGAID() {
        // The check is not synchronized, so two calls made before the first lookup finishes each
        // start a thread and each send a callback.
        if (googlePlayAdId == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Called by reflection, so this class compiles without Play Services; if
                        // that class or method is absent at run time, the exception lands in the
                        // catch below and Unity gets "error".
                        Object adInfoObject = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo", new Class[]{Context.class}, ContextUtils.getCurrentActivity());
                        // The cache is written before the send, so a call that arrives after this
                        // line gets the cached value without starting a new thread.
                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(adInfoObject,
                                "getId", null);
                        UnityPlayer.UnitySendMessage(ObterexSdkUtilsWrapper.gameObject,
                                "OnObterexSdkUtilsGetGaidCallback", googlePlayAdId);
                        Log.i(LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        UnityPlayer.UnitySendMessage(ObterexSdkUtilsWrapper.gameObject,
                                "OnObterexSdkUtilsGetGaidCallback", "error");
                        Log.e(LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            }).start();
        }
        else {
            UnityPlayer.UnitySendMessage(ObterexSdkUtilsWrapper.gameObject,
                    "OnObterexSdkUtilsGetGaidCallback", googlePlayAdId);
        }
    }

    public static String getAndroidID() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getAndroidId(activity);
    }

    public static String getAndroidIMEI() {
        Activity activity = ContextUtils.getCurrentActivity();
        return DeviceUtils.getDeviceId(activity);
    }

    private static MaterialDialog materialDialog;

    /**
     * Dialog creation must happen on the UI thread. The latest dialog is kept in a static field;
     * each dialog's button dismisses that dialog itself.
     */
    public static void showAlert(final String title, final String message, final String confirm) {
        // Resolved on the calling thread before posting, so a null activity throws here rather
        // than on the UI thread.
        final Activity activity = ContextUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MaterialDialog dialog = new MaterialDialog(activity);
                // Title, message and button are set through chained calls on the same dialog, and
                // the result replaces any earlier stored dialog without dismissing it.
                ObterexSdkUtilsWrapper.materialDialog = dialog
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                ObterexSdkUtilsWrapper.materialDialog.show();
            }
        });
    }

    public static String getCurrentTimeZone() {
        return DeviceUtils.getCurrentTimeZone();
    }
}
