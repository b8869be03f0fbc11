/*
 * Drives AlarmReceiver's static Register and Unregister, as Unity would call them, against
 * Robolectric's alarm and notification shadows and the "Notification" shared preferences, in which
 * a slot reads 1 while active and -1 once retired. The helpers find a scheduled alarm by the "id"
 * extra of its PendingIntent and fire it, then idle the main looper so the receiver's work runs
 * before the asserts.
 */
package com.raldador.unicorn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.raldador.unicorn.fantigp.googlePlay.GooglePlaySDKActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    static final long HOUR = 3600000;
    // Unity's player, made by the game's activity, is what Register and Unregister run with.
    GooglePlaySDKActivity activity = Robolectric.buildActivity(GooglePlaySDKActivity.class).setup().get();
    Application app = RuntimeEnvironment.getApplication();
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    SharedPreferences saved = app.getSharedPreferences("Notification", Context.MODE_PRIVATE);

    ScheduledAlarm alarm(int id) {
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1) == id) {
                return a;
            }
        }
        // Null means no alarm is scheduled for that id, which the cancel tests assert.
        return null;
    }

    void fire(int id) {
        shadowOf(alarms).fireAlarm(alarm(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerArmsSavesAndTellsUnity() {
        long now = System.currentTimeMillis();
        // The arguments are id, name, title, content, delay in seconds, repeating flag and repeat
        // interval in milliseconds.
        AlarmReceiver.Register(3, "energy", "Energy full", "Play!", 60, false, 0);
        // A repeating alarm 30 hours in the past moves on by whole days, a one-shot's stays.
        AlarmReceiver.Register(4, "gift", "Gift", "Open it", -30 * 3600, true, 7200000);
        AlarmReceiver.Register(5, "late", "Late", "Past", -3600, false, 0);

        assertEquals(now + 60000, alarm(3).triggerAtTime, 1000);
        // -30 hours plus two whole days is +18 hours; the 2-hour interval is kept only as the
        // alarm's interval.
        assertEquals(now + 18 * HOUR, alarm(4).triggerAtTime, 1000);
        assertEquals(7200000, alarm(4).interval);
        assertEquals(now - HOUR, alarm(5).triggerAtTime, 1000);
        assertEquals(1, saved.getInt("4", -1));
        assertEquals("Open it", saved.getString("4content", null));
        // The second log entry under the "Unity" tag must carry the first registration's id, name,
        // title, content and delay.
        assertEquals("Main Camera message 3 energy Energy full:Play! 60", ShadowLog.getLogsForTag("Unity").get(1).msg);
    }

    @Test
    public void unregisterCancelsAlarmAndNotification() {
        AlarmReceiver.Register(3, "energy", "Energy full", "Play!", 60, false, 0);
        // Firing first puts a notification up, so the Unregister below has one to cancel as well
        // as the re-armed alarm.
        fire(3);
        AlarmReceiver.Register(3, "energy", "Energy full", "Play!", 60, false, 0);
        AlarmReceiver.Unregister(3);
        assertNull(alarm(3));
        assertNull(notifications.getNotification(3));
        // The default of 1 makes the check prove that -1 was really stored.
        assertEquals(-1, saved.getInt("3", 1));
    }

    @Test
    public void firedAlarmNotifiesAndRetiresAOneShot() {
        AlarmReceiver.Register(3, "energy", "Energy full", "Play!", 60, false, 0);
        AlarmReceiver.Register(4, "gift", "Gift", "Open it", 60, true, 7200000);
        fire(3);
        fire(4);
        Notification n = notifications.getNotification(3);
        assertEquals("Energy full", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(GooglePlaySDKActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // After firing, the one-shot slot 3 is retired to -1, while the repeating slot 4 stays at
        // 1.
        assertEquals(-1, saved.getInt("3", 1));
        assertEquals(1, saved.getInt("4", -1));
    }

    @Test
    public void rebootRearmsActiveSlotsOnly() {
        AlarmReceiver.Register(3, "energy", "Energy full", "Play!", 60, false, 0);
        AlarmReceiver.Register(4, "gift", "Gift", "Open it", 60, true, 7200000);
        AlarmReceiver.Register(5, "event", "Event", "Soon", 600, false, 0);
        AlarmReceiver.Unregister(5);
        long trigger = alarm(3).triggerAtTime;

        // Clearing the scheduled alarms and Unity's current activity imitates a reboot into a
        // fresh process, so only what was saved in preferences can re-arm them.
        ShadowAlarmManager.reset();
        UnityPlayer.currentActivity = null;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Slot 5 was unregistered, so only slots 3 and 4 come back: 3 at the same trigger time and
        // 4 with its saved content.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(trigger, alarm(3).triggerAtTime);
        assertEquals("Open it", shadowOf(alarm(4).operation).getSavedIntent().getStringExtra("content"));
    }
}
