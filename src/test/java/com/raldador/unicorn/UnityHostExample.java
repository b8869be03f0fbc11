package com.raldador.unicorn;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.android.vending.billing.BillingStore;
import com.raldador.raldador_sdk.AndroidUtils;
import com.raldador.unicorn.fantigp.googlePlay.GooglePlaySDKActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The project's start: plays Unity's part (and the device's) on Robolectric, calling each job as the
 * game's scripts do and printing what comes back. It asserts nothing. Run it with
 * mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The device has Google Play's store.
        BillingStore store = new BillingStore(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), store);

        // Unity launches the game's activity.
        ActivityController<GooglePlaySDKActivity> controller = Robolectric.buildActivity(GooglePlaySDKActivity.class).setup();
        GooglePlaySDKActivity activity = controller.get();
        settle();
        print("start: loading view showing", ShadowDialog.getLatestDialog().isShowing());
        print("start: alert", ShadowAlertDialog.getLatestAlertDialog() == ShadowDialog.getLatestDialog() ? "none" : "shown");

        // The device's IMEI and SIM.
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setSimOperator("46001");

        print("getStringMetaData(channel)", AndroidUtils.getStringMetaData(activity, "channel"));
        print("getIntMetaData(channel_id)", AndroidUtils.getIntMetaData(activity, "channel_id"));
        print("getDeviceInch", AndroidUtils.getDeviceInch(activity));
        print("getSystemVersionInt", AndroidUtils.getSystemVersionInt(activity));
        print("getDeviceId", AndroidUtils.getDeviceId(activity));
        print("getSimOperatorInfo", AndroidUtils.getSimOperatorInfo(activity));
        print("onGenericMotionEvent handled by Unity's player",
                activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));

        // Local notifications.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AlarmReceiver.Register(0, "energy", "Energy full", "Come back and play!", 60, false, 0);
        AlarmReceiver.Register(1, "gift", "Daily gift", "Your gift is waiting", 3600, true, 86400000);
        AlarmReceiver.Register(2, "event", "Event", "The event starts", 7200, false, 0);
        AlarmReceiver.Unregister(2);
        printAlarms("alarms armed", alarms);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60000);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            print("notification shown", n.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getString(Notification.EXTRA_TEXT) + ", opens " + shadowOf(n.contentIntent).getSavedIntent());
        }

        // Unity asks for a purchase; the store's screen answers.
        java.lang.reflect.Method showPayView = GooglePlaySDKActivity.class.getDeclaredMethod("ShowPayView", String.class);
        showPayView.setAccessible(true);
        showPayView.invoke(activity, "{\"iosPayCode\":\"gem_pack_1\"}");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        print("purchase screen", screen.intent.getExtras());
        ActivityResult answer = store.answer(screen.intent);
        shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
        settle();
        print("purchase: toast", ShadowToast.getTextOfLatestToast());

        // Exit and its OK button.
        AndroidUtils.exitGame(activity);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        print("exitGame dialog", shadowOf(exit).getMessage());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        print("exitGame OK: process killed", ShadowProcess.wasKilled(Process.myPid()));

        controller.pause().stop().destroy();
        print("destroyed: billing service still bound", !shadowOf(app).getBoundServiceConnections().isEmpty());

        // A reboot: a fresh process, with no activity, gets BOOT_COMPLETED.
        ShadowAlarmManager.reset();
        UnityPlayer.currentActivity = null;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        printAlarms("after reboot, alarms armed again", alarms);
    }

    static void printAlarms(String what, AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            print(what, "id " + shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1) + " in "
                    + (a.triggerAtTime - System.currentTimeMillis()) / 1000 + " s, repeat every " + a.interval / 1000 + " s");
        }
    }

    /** Lets the helper's background threads finish and the main thread run what they posted. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void print(String what, Object result) {
        System.out.println("== " + what + ": " + result);
    }
}
