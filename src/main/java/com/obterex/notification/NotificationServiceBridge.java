/*
 * Schedules, cancels and clears local notification alarms for the current Unity activity by
 * handing broadcast pending intents to AlarmManager. sendNotification packs the notification text
 * into a broadcast intent with a package-specific action and sets a wake-up alarm for it, giving
 * each alarm the next request code from a counter kept in shared preferences. Both clearing
 * methods rebuild an intent with the same action, cancel pending intents for request codes counted
 * down to 0, and then remove all of the app's shown notifications. Only the no-argument clear
 * resets the stored counter. startNotificationSerivce separately starts NotificationService.
 */
package com.obterex.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.obterex.service.NotificationService;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationServiceBridge
{
	/**
	 * Next request code to hand out. It increases by one per scheduled alarm and goes back to 0
	 * only in the no-argument clearAllNotificationAlarm. Cancelling relies on codes running from 0
	 * up to this value. It is kept in the app's preferences too, so that a new process of the app
	 * goes on from it rather than from 0.
	 */
	private static int REQUEST_CODE = 0;
	private static final String REQUEST_CODE_KEY = "notification_request_code";

	/** From Android 12 on, a pending intent must say whether it is mutable; these are not. */
	public static final int IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

	/**
	 * Private preferences file that holds the request-code counter, read and written by both
	 * sendNotification and the no-argument clear.
	 */
	private static SharedPreferences getRequestCodes (Activity activity)
	{
		return activity.getSharedPreferences ("com.obterex.notification", Context.MODE_PRIVATE);
	}

	/**
	 * Scheduling and cancelling both build intents with this action, and a cancel only finds an
	 * alarm whose intent matches it, so both sides must use it; e.g. package "com.example.game"
	 * gives "com.example.game.local.notification.action".
	 */
	public static String getNotificationIntentAction (String packgeName)
	{
		return String.format ("%s.local.notification.action", packgeName);
	}

	/**
	 * Extras travel only in the scheduled intent; the clear methods match alarms by action and
	 * request code, since PendingIntent matching ignores extras.
	 */
	public void sendNotification (String name, String title,
	                              String message, String data, String soundName, int delaySecond)
	{
		Activity mainActivity = UnityPlayer.currentActivity;
		String alarmAction = getNotificationIntentAction (mainActivity
		                         .getPackageName());
		Intent localIntent = new Intent (alarmAction);
		localIntent.putExtra ("name", name);
		localIntent.putExtra ("title", title);
		localIntent.putExtra ("message", message);
		localIntent.putExtra ("data", data);
		localIntent.putExtra ("soundName", soundName);
		// Trigger time is now plus delaySecond seconds, e.g. 60 at 12:00:00 gives 12:01:00; a
		// negative delay yields a time already past, which AlarmManager fires at once.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis (System.currentTimeMillis());
		calendar.add (Calendar.SECOND, delaySecond);
		Date tasktime = calendar.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat (
		    "yyyy-MM-dd HH:mm:ss");
		Log.d ("Obterex1", "Notification Triger Time=" + sdf.format (
		           tasktime));
		AlarmManager mAlarmManager = (AlarmManager) mainActivity
		                             .getSystemService (Context.ALARM_SERVICE);
		// The stored value wins over the in-memory one, e.g. stored 3 means this alarm uses code 3
		// and 4 is saved afterwards.
		REQUEST_CODE = getRequestCodes (mainActivity).getInt (REQUEST_CODE_KEY, REQUEST_CODE);
		// From KitKat on, plain set() may be deferred and batched, so setExact keeps the requested
		// trigger time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// A fresh request code per alarm keeps each pending intent distinct; reusing a code
			// with the same action would update that pending intent and replace the earlier alarm.
			mAlarmManager.setExact (AlarmManager.RTC_WAKEUP,
			                        calendar.getTimeInMillis(), PendingIntent.getBroadcast (
			                            mainActivity.getApplicationContext(), REQUEST_CODE++, localIntent,
			                            PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE));
		}
		else
		{
			mAlarmManager.set (AlarmManager.RTC_WAKEUP, calendar
			                   .getTimeInMillis(), PendingIntent.getBroadcast (
			                       mainActivity.getApplicationContext(), REQUEST_CODE++, localIntent,
			                       PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE));
		}
		// commit() writes synchronously, so the next call reads the incremented value even if it
		// comes straight after.
		getRequestCodes (mainActivity).edit().putInt (REQUEST_CODE_KEY, REQUEST_CODE).commit();
	}

	/**
	 * Starts the service through an explicit intent to the NotificationService class, on the
	 * application context.
	 */
	public void startNotificationSerivce()
	{
		Log.i ("Obterex", "startNotificationSerivce  ");
		Activity act = UnityPlayer.currentActivity;
		Intent intent = new Intent (act.getApplicationContext(),
		                            NotificationService.class);
		act.startService (intent);
	}

	public void clearAllNotificationAlarm()
	{
		Activity mainActivity = UnityPlayer.currentActivity;
		Intent localIntent = new Intent (getNotificationIntentAction (mainActivity
		                                 .getPackageName()));
		AlarmManager mAlarmManager = (AlarmManager) mainActivity
		                             .getSystemService (Context.ALARM_SERVICE);

		// Cancel every alarm scheduled so far, by its request code.
		REQUEST_CODE = getRequestCodes (mainActivity).getInt (REQUEST_CODE_KEY, REQUEST_CODE);
		// With a stored counter of 4, codes 4, 3, 2, 1 and 0 are cancelled; 4 has not been handed
		// out yet, and cancelling it has no effect.
		for (int i = REQUEST_CODE; i >= 0; i--)
			mAlarmManager.cancel (PendingIntent.getBroadcast (
			                          mainActivity.getApplicationContext(), i, localIntent,
			                          PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE));

		// Restarting at 0 after the counter is cleared keeps the 0-to-counter range that later
		// clears count down through.
		REQUEST_CODE = 0;
		getRequestCodes (mainActivity).edit().putInt (REQUEST_CODE_KEY, REQUEST_CODE).commit();
		NotificationManager nMgr = (NotificationManager) mainActivity
		                           .getSystemService (Context.NOTIFICATION_SERVICE);
		// Removes notifications already shown by this app, not only pending alarms.
		nMgr.cancelAll();
	}

	/**
	 * Cancels codes from requestCode down to 0 but leaves the stored counter as it is, so the next
	 * alarm continues from the saved value; a negative requestCode cancels no alarms but still
	 * clears shown notifications.
	 */
	public void clearAllNotificationAlarm (int requestCode)
	{
		Activity mainActivity = UnityPlayer.currentActivity;
		Intent localIntent = new Intent (getNotificationIntentAction (mainActivity
		                                 .getPackageName()));
		AlarmManager mAlarmManager = (AlarmManager) mainActivity
		                             .getSystemService (Context.ALARM_SERVICE);

		for (int i = requestCode; i >= 0; i--)
			mAlarmManager.cancel (PendingIntent.getBroadcast (
			                          mainActivity.getApplicationContext(), i, localIntent,
			                          PendingIntent.FLAG_UPDATE_CURRENT | IMMUTABLE));
		NotificationManager nMgr = (NotificationManager) mainActivity
		                           .getSystemService (Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
	}
}
