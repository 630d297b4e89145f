/*
 * Tests NotificationServiceBridge under Robolectric. setUp has the bridge start
 * NotificationService and then creates the service from the captured intent. Each test schedules
 * notifications through the bridge and checks the AlarmManager and NotificationManager shadows.
 * Firing an alarm sends its PendingIntent, whose broadcast posts the notification, and clearing
 * cancels both alarms and posted notifications. restartProcess resets the bridge's static state
 * while the scheduled alarms remain, imitating a new app process.
 */
package com.obterex.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obterex.service.NotificationService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerProxyActivity;

import host.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceBridgeTest {
    private Activity activity;
    private AlarmManager alarms;
    private NotificationManager notifications;
    /**
     * One bridge instance is used for the whole test, including after restartProcess.
     */
    private final NotificationServiceBridge bridge = new NotificationServiceBridge();

    @Before
    public void setUp() {
        activity = TestHost.setUp(NotificationServiceBridge.class);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The bridge starts the service; the system would then create it, as here.
        bridge.startNotificationSerivce();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // The captured intent is passed on, so onStartCommand sees the intent the bridge sent.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
    }

    private void restartProcess() {
        TestHost.reset(NotificationServiceBridge.class);
        // Puts the test activity back into UnityPlayer.currentActivity after the reset.
        UnityPlayer.currentActivity = activity;
    }

    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // Idles the looper so the broadcast sent by the PendingIntent is delivered before the
        // caller asserts.
        TestHost.idle(0);
    }

    /** An alarm whose broadcast posts the notification; clearing removes alarms and notifications. */
    @Test
    public void sendNotificationPostsItWhenTheAlarmFires() throws Exception {
        long before = System.currentTimeMillis();
        bridge.sendNotification("daily", "Energy full", "Come back and play", "{\"gift\":1}", "", 60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The delay is in seconds: 60 gives a trigger between 60000 and 62000 ms after the call,
        // with 2 s allowed for elapsed time.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() < before + 62000);

        fire(alarm);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Energy full", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent opens UnityPlayerProxyActivity and carries the JSON payload in the
        // data extra.
        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerProxyActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("{\"gift\":1}", launch.getStringExtra("data"));
        // Android 12 refuses a pending intent without a mutability flag; Android 8 drops a
        // notification without a channel.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        assertTrue(shadowOf(alarm.operation).isImmutable());
        assertNotNull(notifications.getNotificationChannel(n.getChannelId()));

        bridge.clearAllNotificationAlarm();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** Alarms scheduled before the app's process was restarted are neither replaced nor left by clearing. */
    @Test
    public void alarmsOfAnEarlierProcessAreKeptAndCleared() throws Exception {
        // Three alarms after the restart show that the new alarm replaced neither earlier one.
        bridge.sendNotification("n0", "t0", "m0", null, null, 60);
        bridge.sendNotification("n1", "t1", "m1", null, null, 60);
        restartProcess();
        bridge.sendNotification("n2", "t2", "m2", null, null, 60);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());

        restartProcess();
        // Clearing from a fresh process that sent nothing must still cancel all three alarms.
        bridge.clearAllNotificationAlarm();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    /** The request-code form cancels codes from the given one down to 0 and leaves later ones. */
    @Test
    public void clearWithRequestCodeCancelsUpToThatCode() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The three alarms get request codes 0, 1 and 2 in order, which the clear with code 1
            // below relies on.
            bridge.sendNotification("n" + i, "t" + i, "m" + i, null, null, 0);
        }
        // Only the first alarm fires, so exactly one notification is posted.
        fire(shadowOf(alarms).getScheduledAlarms().get(0));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Clearing with code 1 cancels codes 1 and 0, leaves the alarm titled t2, and also removes
        // the posted notification.
        bridge.clearAllNotificationAlarm(1);
        List<ShadowAlarmManager.ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals("t2", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("title"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
