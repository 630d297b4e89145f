/*
 * Timing helpers: reading the app's install time, formatting a millisecond timestamp as date text,
 * and estimating current server time from a server timestamp saved at startup. saveApkOpenTime
 * stores the server time together with the time-since-boot clock, and getAppLiveTime adds the time
 * elapsed since then; it returns 0 until a nonzero server time has been saved.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;

public class SystemUtil {
    private static String TAG = SystemUtil.class.getSimpleName();
    /**
     * 程序启动时候记录时间
     */
    private static  long apkOpenTime=0;

    /**
     * 缓存当前服务器时间ms
     */
    private static  long mServerTime=0;

    /**
     * 获取应用安装时间
     * */
    public static long getFirstInstallTime (Context context)
    {
        // Stays 0 if the package manager cannot find this app's own package.
        long firstInstallTime = 0;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            firstInstallTime = packageInfo.firstInstallTime; ;
            getTimeFromTs(firstInstallTime);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return firstInstallTime;
    }

    /**
     * 将ms转化为Date
     * */
    public static String getTimeFromTs(long timeStamp)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(timeStamp);
        Log.i(TAG,"date:"+date);
        return date;
    }

    /**
     * 设备开机时间+服务器时间矫正,获取应用存活时间ms
     */
    public static long getAppLiveTime(){
        // elapsedRealtime counts from boot and keeps counting in deep sleep, so clock changes on
        // the device do not shift the result; for example, server time 1000000 saved at elapsed
        // 5000 and read at elapsed 8000 gives 1003000.
        long phoneLiveTime = SystemClock.elapsedRealtime();
        Log.i(TAG,"getPhoneLiveTime:"+(phoneLiveTime-apkOpenTime));
        Log.i(TAG,"mServerTime:"+mServerTime);
        Log.i(TAG,"getAppLiveTime:"+(mServerTime+(phoneLiveTime-apkOpenTime)));
        return mServerTime==0?0:(mServerTime+(phoneLiveTime-apkOpenTime));
    }

    /**
     * 设备开机时间+服务器时间矫正
     */
    public static void saveApkOpenTime(long servertime){
        apkOpenTime = SystemClock.elapsedRealtime();
        mServerTime=servertime;//应用启动时记录服务器时间ms
        Log.i(TAG,"setApkOpenTime:"+apkOpenTime);
        Log.i(TAG,"mServerTime:"+mServerTime);
    }
}
