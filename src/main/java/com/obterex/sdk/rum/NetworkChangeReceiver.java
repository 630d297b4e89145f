/*
 * Tracks the device's active network in one static NetworkInfo and turns it into text labels for
 * RUM reporting. initialize seeds that snapshot. After that, each broadcast onReceive swaps in the
 * new active network, labels both the previous and the new one, and passes the pair to
 * ObterexRum.onNetworkChange. getCurrentNetworkType and getCarrierName read the same shared
 * snapshot, so they reflect whatever the last initialize or broadcast stored.
 */
package com.obterex.sdk.rum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obterex.sdk.utils.ContextUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Shared by all receiver instances and the static helpers; it is null before initialize runs
     * or when no network is active, and both cases are labelled NONE.
     */
    private static NetworkInfo currentNetworkInfo;

    public static void initialize(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        currentNetworkInfo = cm.getActiveNetworkInfo();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to the current activity when no context is passed, because the system
        // services below need one.
        if (context == null) {
            context = ContextUtils.getCurrentActivity();
        }

        try {
            // The old snapshot is captured before reassignment so the event can report the
            // transition, for example WIFI to LTE.
            NetworkInfo oldNetworkInfo = currentNetworkInfo;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            currentNetworkInfo = cm.getActiveNetworkInfo();

            String oldNetworkType = getNetworkType(context, oldNetworkInfo);
            String newNetworkType = getNetworkType(context, currentNetworkInfo);
            ObterexRum.getInstance().onNetworkChange(oldNetworkType, newNetworkType);
        } catch (Exception e) {
            // Any failure here is printed and swallowed, so that change produces no network-switch
            // event.
            e.printStackTrace();
        }
    }

    /**
     * The current activity serves as context, which is needed only when the snapshot is a mobile
     * connection.
     */
    public static String getCurrentNetworkType() {
        return getNetworkType(ContextUtils.getCurrentActivity(), currentNetworkInfo);
    }

    /**
     * Returns the operator name only while the snapshot is a mobile connection; for WiFi, other
     * types or no network it returns null.
     */
    public static String getCarrierName(Context context) {
        String carrierName = null;
        if (currentNetworkInfo != null && currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = telephonyManager.getNetworkOperatorName();
        }

        return carrierName;
    }

    /**
     * Maps a connection to a label: null gives NONE, mobile is refined through
     * getCurrentTelephonyNetworkType, and types without a case give UNKNOWN. The context is used
     * only in the mobile branch.
     */
    private static String getNetworkType(Context context, NetworkInfo networkInfo) {
        String networkType = null;
        if (networkInfo == null) {
            networkType = "NONE";
        } else {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_BLUETOOTH:
                    networkType = "BLUETOOTH";
                    break;
                case ConnectivityManager.TYPE_DUMMY:
                    networkType = "DUMMY";
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    networkType = "ETHERNET";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // Reads the subtype from TelephonyManager at call time, not from the passed
                    // NetworkInfo, so for the old network in onReceive it reflects the present
                    // radio.
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    networkType = getCurrentTelephonyNetworkType(telephonyManager.getNetworkType());
                    break;
                case ConnectivityManager.TYPE_VPN:
                    networkType = "VPN";
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    networkType = "WIFI";
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    networkType = "WIMAX";
                    break;
                default:
                    networkType = "UNKNOWN";
            }
        }
        return networkType;
    }

    /**
     * Converts a TelephonyManager network-type code to a readable name; any code not listed falls
     * to UNKNOWN.
     */
    private static String getCurrentTelephonyNetworkType(int networkType) {
        String result = null;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                result = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                result = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                result = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                result = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                result = "EVD0 rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                result = "EVD0 rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                result = "EVD0 rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                result = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                result = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                result = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                result = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                result = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                result = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                result = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                result = "UMTS";
                break;
            default:
                result = "UNKNOWN";
                break;

        }

        return result;
    }
}
