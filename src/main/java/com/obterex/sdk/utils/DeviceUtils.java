package com.obterex.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Facts about the device and the game package, and the hashes and ciphers the SDK signs and
 * decrypts with. Values that the device does not give are null (or 0).
 */
public class DeviceUtils {
    private static final String LOG_TAG = DeviceUtils.class.getSimpleName();

    /**
     * Get the game's version name, such as "1.2.0"
     * @param context Any context of the game
     * @return The version name, null if unknown
     */
    public static String getGameVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * Get the game's version code
     * @param context Any context of the game
     * @return The version code, 0 if unknown
     */
    public static int getGameVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Any failure, not only an unknown package, is logged and gives null, so the callers fall back
     * to null or 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "No package info: " + e);
            return null;
        }
    }

    /**
     * Get the device's Android ID
     * @param context Any context
     * @return The Android ID, null if unknown
     */
    public static String getAndroidId(Context context) {
        // Any failure while reading the setting ends here as null, so callers never see an
        // exception.
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the device's IMEI; it needs the phone state permission
     * @param context Any context
     * @return The IMEI, null if it can't be read
     */
    public static String getDeviceId(Context context) {
        // Without the phone state permission, getDeviceId throws SecurityException, which is
        // caught and turned into null.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the Wi-Fi MAC address
     * @param context Any context
     * @return The MAC address, null if it can't be read
     */
    public static String getMacAddress(Context context) {
        try {
            // Taken from the application context so the Wi-Fi service never holds on to an
            // activity.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the device's id kept by the SDK, made from the Android ID on first use
     * @param context Any context
     * @return The device id
     */
    public static String getDeviceUUID(Context context) {
        // The Android ID may itself be null; it is passed on unchanged.
        return LocalStorageUtils.retrieveOrCreateGuid(getAndroidId(context));
    }

    /**
     * Make a new random UUID
     * @return The UUID as text
     */
    public static String createUuid() {
        return UUID.randomUUID().toString();
    }

    /** @return The maker and model of the device, such as "Google Pixel 8" */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** @return The operating system's name */
    public static String getOsName() {
        return "android";
    }

    /** @return The operating system's version, such as "15" */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @param locale The locale
     * @return The locale's language code, such as "en"
     */
    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    /**
     * @param locale The locale
     * @return The locale's country code, such as "US"
     */
    public static String getCountry(Locale locale) {
        return locale.getCountry();
    }

    /** @return The device's time zone id, such as "Europe/Paris" */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Get the share of CPU time this process used since it started
     * @return The rate in percent, 0 if unknown
     */
    public static float getProcessCpuRate() {
        // Both clocks are in milliseconds since boot, so this is the process's wall time so far.
        long wallTime = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        // Example: 3,000 ms of CPU over 60,000 ms of wall time gives 5.0. With several cores the
        // rate can pass 100. The guard stops a zero wall time from giving Infinity or NaN.
        return wallTime > 0 ? 100f * Process.getElapsedCpuTime() / wallTime : 0f;
    }

    /**
     * Get the memory available to apps
     * @param context Any context
     * @return The size in bytes, null if unknown
     */
    public static String getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // Bytes as decimal text, such as "2147483648".
        return memoryInfo == null ? null : String.valueOf(memoryInfo.availMem);
    }

    /** @return The memory available to apps in bytes, null if unknown */
    public static String getSystemAvaialbeMemorySize() {
        // A null current activity fails inside getMemoryInfo and gives null.
        return getAvailableMemory(ContextUtils.getCurrentActivity());
    }

    /** @return The device's total memory in bytes, null if unknown */
    public static String getTotalMemory() {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(ContextUtils.getCurrentActivity());
        return memoryInfo == null ? null : String.valueOf(memoryInfo.totalMem);
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return memoryInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get the kind of device from the screen size bits of the screen layout
     * @param mask The screen layout size mask
     * @return "tablet" for large and extra large screens, else "phone"
     */
    public static String getDeviceType(int mask) {
        // With SCREENLAYOUT_SIZE_MASK the size values rise from small to xlarge, so >= LARGE
        // covers large and xlarge. An undefined size of 0 counts as a phone.
        int size = Resources.getSystem().getConfiguration().screenLayout & mask;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
    }

    /**
     * Get the screen size class from the screen size bits of the screen layout
     * @param mask The screen layout size mask
     * @return "small", "normal", "large", "xlarge" or "undefined"
     */
    public static String getScreenSize(int mask) {
        // The system configuration is read, not the app's own. A mask that leaves bits matching no
        // case gives "undefined".
        switch (Resources.getSystem().getConfiguration().screenLayout & mask) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * Get the long-screen bits of the screen layout
     * @param mask The screen layout long mask
     * @return "long", "notlong" or "undefined"
     */
    public static String getScreenOrientation(int mask) {
        // Meant for SCREENLAYOUT_LONG_MASK. LONG_UNDEFINED, or any other mask, falls to
        // "undefined".
        switch (Resources.getSystem().getConfiguration().screenLayout & mask) {
            case Configuration.SCREENLAYOUT_LONG_YES:
                return "long";
            case Configuration.SCREENLAYOUT_LONG_NO:
                return "notlong";
            default:
                return "undefined";
        }
    }

    /**
     * @param metrics The display metrics
     * @return The screen density in dots per inch
     */
    public static String getScreenDensity(DisplayMetrics metrics) {
        return String.valueOf(metrics.densityDpi);
    }

    /**
     * @param metrics The display metrics
     * @return The display width in pixels
     */
    public static String getDisplayWidth(DisplayMetrics metrics) {
        return String.valueOf(metrics.widthPixels);
    }

    /**
     * @param metrics The display metrics
     * @return The display height in pixels
     */
    public static String getDisplayHeight(DisplayMetrics metrics) {
        return String.valueOf(metrics.heightPixels);
    }

    /**
     * MD5 of the UTF-8 text
     * @param text The text
     * @return 32 lowercase hex digits, null if MD5 is missing
     */
    public static String md5(String text) {
        try {
            // A null text throws here; only a missing MD5 algorithm gives null.
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * HMAC-SHA256 of the UTF-8 text
     * @param text The text
     * @param key The key
     * @return 64 lowercase hex digits
     */
    public static String encryptHmacSha256(String text, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // Exceptions reach the caller. An empty key makes SecretKeySpec throw
        // IllegalArgumentException, which is not declared.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return toHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Decrypt text sent by the config server: Base64 of a 16-byte IV followed by AES/CBC/PKCS5
     * cipher text, keyed with the MD5 of the key
     * @param cipherText The Base64 text
     * @param key The key, the game key
     * @return The plain text
     */
    public static String decryptAES(String cipherText, String key) throws GeneralSecurityException {
        byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
        // MD5 always gives 16 bytes, so this is an AES-128 key.
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decoded data shorter than 16 bytes makes IvParameterSpec throw IllegalArgumentException,
        // which is not a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(data, 0, 16));
        // Everything after the IV is cipher text. Example: 48 decoded bytes leave 32 bytes, two
        // AES blocks. Bad padding throws BadPaddingException.
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative byte as unsigned, so -1 becomes "ff" rather than a sign
            // and eight digits.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
