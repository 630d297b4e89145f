/*
 * Android service that, while running, listens for an app-specific broadcast and turns each one
 * into a posted notification. onCreate registers the receiver for the action taken from
 * NotificationServiceBridge and onDestroy unregisters it, so notifications appear only between
 * those two calls. The receiver reads the title, message, soundName and data extras, builds a
 * pending intent that opens the app's launch activity with data attached, and hands these to
 * CreateNorification, which builds the notification around the custom layout from
 * createRemoteViews.
 */
package com.obterex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.obterex.notification.NotificationServiceBridge;

import java.util.UUID;

public class NotificationService extends Service {
    /**
     * Calling createNotificationChannel again with this id does not add a second channel.
     */
    private static final String CHANNEL_ID = "obterex_local_notification";
    private final long[] VIBRATE_TIME = new long[] { 500 };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 通过Bundle直接获取你设置进的数据
            Bundle bundle = intent.getExtras();
            // A notification is posted only when the app's class loader can find this player
            // activity class; otherwise the broadcast is dropped.
            ClassLoader classLoader = context.getClassLoader();
            try {
                classLoader.loadClass("com.unity3d.player.UnityPlayerProxyActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return;
            }

            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            // Looks up a drawable named fp__gcm_icon in the app's own resources; getIdentifier
            // returns 0 when it is absent, and then the application icon is used.
            int iconId = context.getResources().getIdentifier("fp__gcm_icon", "drawable", context.getPackageName());
            if (iconId == 0) {
                iconId = ai.icon;
            }


            // This is the launch intent of the app's own package; the random request code below
            // gives each notification its own pending intent, so FLAG_UPDATE_CURRENT does not
            // overwrite the extras of an earlier one.
            Intent intentNew = pm.getLaunchIntentForPackage(ai.packageName);
            String json=(String) bundle.get("data");
            if(json!=null) {
                intentNew.putExtra("data", json);
            }
            // From Android 12 on, a pending intent must say whether it is mutable; this one is not.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intentNew, PendingIntent.FLAG_UPDATE_CURRENT | NotificationServiceBridge.IMMUTABLE);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Casting the millisecond time to int keeps its low 32 bits, giving a different id
            // each millisecond, so a new notification does not replace an earlier one.
            int notifyId  =  (int) System.currentTimeMillis();

            Notification notification =
                    CreateNorification(context, iconId, pendingIntent,(String) bundle.get("title"),(String) bundle.get("message"), (String)bundle.get("soundName"));
            mNotificationManager.notify(notifyId,notification);
        }
    };

    // 自定义通知
    private RemoteViews createRemoteViews(Context context, String title, String content) {
        // Resource ids are looked up by name at run time, and each is 0 when the app lacks that
        // layout, view id or drawable.
        int layoutId = context.getResources().getIdentifier("custom_notification", "layout", context.getPackageName());
        int imageId = context.getResources().getIdentifier("notification_icon", "id", context.getPackageName());
        int titleId = context.getResources().getIdentifier("notification_title", "id", context.getPackageName());
        int contentId = context.getResources().getIdentifier("notification_content", "id", context.getPackageName());
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        int resId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());

        rv.setTextViewText(titleId, title);
        rv.setTextViewText(contentId, content);
        rv.setImageViewResource(imageId, resId);
        return rv;
    }

    // 创建通知
    private Notification CreateNorification(Context context, int iconId, PendingIntent pendingIntent, String title, String content, String soudName) {
        // 设置Notification的相关属性
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(soudName!=null && !soudName.equalsIgnoreCase(""))
        {
           sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soudName);
        }
        RemoteViews remoteViews = createRemoteViews(context, title, content);
        // KitKat and later use Notification.Builder; older versions set the fields of a
        // Notification directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(iconId);
            builder.setSound(sound);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setVibrate(VIBRATE_TIME);

            builder.setContent(remoteViews);
            // From Android 8 on, a notification without a channel is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId(CHANNEL_ID);
            }
            return builder.build();
        } else {
            Notification notification = new Notification();
            notification.icon = iconId;
            notification.when = System.currentTimeMillis();
            // Unlike the builder branch, this uses the device's default vibration and lights
            // instead of VIBRATE_TIME.
            notification.defaults=Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS;
            notification.sound=sound;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.contentView = remoteViews;
            notification.contentIntent = pendingIntent;
            return notification;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("Obterex", "onCreate NotificationService !");

        IntentFilter filter = new IntentFilter();
        String action = NotificationServiceBridge.getNotificationIntentAction(getPackageName());
        filter.addAction(action);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, a receiver registered at run time must say whether other apps may
            // send to it; this one accepts no broadcasts from other apps.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("Obterex", "onDestroy NotificationService !");

        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }
}
