/*
 * Runs AndroidUtils under Robolectric against the game's GooglePlaySDKActivity on a 360x640 dp
 * screen at xxhdpi, checking manifest meta-data reads, screen size, device id, SIM operator
 * mapping, the exit dialog and restartApp.
 */
package com.raldador.raldador_sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.raldador.unicorn.fantigp.googlePlay.GooglePlaySDKActivity;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AndroidUtilsTest {
    Activity activity = Robolectric.buildActivity(GooglePlaySDKActivity.class).setup().get();
    TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);

    @Test
    public void metaDataOfTheActivityEntry() {
        assertEquals("GooglePlay", AndroidUtils.getStringMetaData(activity, "channel"));
        assertEquals(1, AndroidUtils.getIntMetaData(activity, "channel_id"));
        assertNull(AndroidUtils.getStringMetaData(activity, "absent"));
        assertEquals(0, AndroidUtils.getIntMetaData(activity, "absent"));
        // A plain Activity has no meta-data, so the string read gives an empty string, unlike the
        // null for a missing key on the game's activity.
        Activity bare = Robolectric.buildActivity(Activity.class).get();
        assertEquals("", AndroidUtils.getStringMetaData(bare, "channel"));
        assertEquals(0, AndroidUtils.getIntMetaData(bare, "channel_id"));
    }

    @Test
    public void screenAndSystem() {
        // 1080 x 1920 pixels at 480 dpi: 2.25 by 4 inches.
        assertEquals(4.589, Double.parseDouble(AndroidUtils.getDeviceInch(activity)), 0.001);
        assertEquals(Build.VERSION.SDK_INT, AndroidUtils.getSystemVersionInt(activity));
    }

    @Test
    public void deviceIdOrTheTextNull() {
        // With no id set on the telephony shadow, getDeviceId returns the text "null" rather than
        // a null reference.
        assertEquals("null", AndroidUtils.getDeviceId(activity));
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", AndroidUtils.getDeviceId(activity));
    }

    @Test
    public void simOperators() {
        // Each operator string is paired with the code getSimOperatorInfo must return; the last is
        // expected to map to 0.
        String[] operators = {"46000", "46001", "46003", "310260"};
        int[] expected = {1, 2, 3, 0};
        for (int i = 0; i < operators.length; i++) {
            shadowOf(telephony).setSimOperator(operators[i]);
            assertEquals(operators[i], expected[i], AndroidUtils.getSimOperatorInfo(activity));
        }
    }

    @Test
    public void exitGameAsksFirst() {
        AndroidUtils.exitGame(activity);
        // The negative button has to close the dialog and leave the process alive; the positive
        // one below has to kill it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        AndroidUtils.exitGame(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @SuppressWarnings("removal")
    public void restartAppArmsTheLaunchIntentThenExits() {
        // This SecurityManager permits everything except System.exit, which it turns into a
        // SecurityException, so restartApp's exit ends the call instead of the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, () -> AndroidUtils.restartApp(activity));
        } finally {
            System.setSecurityManager(null);
        }
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm must be set about 500 ms after the test reads the clock, within 100 ms, and
        // must launch the game's activity again.
        assertEquals(System.currentTimeMillis() + 500, alarm.triggerAtTime, 100);
        assertEquals(GooglePlaySDKActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
