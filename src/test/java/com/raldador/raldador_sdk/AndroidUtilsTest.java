package com.raldador.raldador_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.raldador.unicorn.fantigp.googlePlay.GooglePlaySDKActivity;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    Activity activity;
    TelephonyManager telephony;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(GooglePlaySDKActivity.class).setup().get();
        telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void metaDataOfTheActivityEntry() {
        assertEquals("GooglePlay", AndroidUtils.getStringMetaData(activity, "channel"));
        assertEquals(1, AndroidUtils.getIntMetaData(activity, "channel_id"));
        assertNull(AndroidUtils.getStringMetaData(activity, "absent"));
        assertEquals(0, AndroidUtils.getIntMetaData(activity, "absent"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenDiagonalInInches() {
        // 1080 x 1920 pixels at 480 dpi: 2.25 by 4 inches.
        assertEquals(4.589, Double.parseDouble(AndroidUtils.getDeviceInch(activity)), 0.001);
    }

    @Test
    public void systemVersion() {
        assertEquals(Build.VERSION.SDK_INT, AndroidUtils.getSystemVersionInt(activity));
    }

    @Test
    public void deviceIdOrTheTextNull() {
        assertEquals("null", AndroidUtils.getDeviceId(activity));
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", AndroidUtils.getDeviceId(activity));
    }

    @Test
    public void simOperators() {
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
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        AndroidUtils.exitGame(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    @SuppressWarnings("removal")
    public void restartAppArmsTheLaunchIntentThenExits() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        long before = System.currentTimeMillis();
        try {
            AndroidUtils.restartApp(activity);
            throw new AssertionError("restartApp did not exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 500 && alarm.triggerAtTime <= System.currentTimeMillis() + 500);
        assertEquals(GooglePlaySDKActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
