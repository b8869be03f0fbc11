/*
 * Plays the part of Unity and the device under Robolectric and runs each feature once in order,
 * printing each outcome to standard output: billing setup at start, AndroidUtils reads on a
 * telephony shadow given an id and operator, alarm registration and a fired notification, a
 * purchase through BillingStore, the exit dialog, destroy, and a reboot that re-arms alarms.
 * settle() from the activity's test gives the billing threads and posted work time to finish
 * between steps.
 */
package com.raldador.unicorn.fantigp.googlePlay;

import static com.raldador.unicorn.fantigp.googlePlay.GooglePlaySDKActivityTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.android.vending.billing.BillingStore;
import com.raldador.raldador_sdk.AndroidUtils;
import com.raldador.unicorn.AlarmReceiver;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The project's start: plays Unity's and the device's part, calls each feature and prints the result.
 * AndroidUtils.restartApp ends the JVM, so it is left to its test.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Sends Android log output, including the lines written under the "Unity" tag, to standard
        // output among the printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        BillingStore store = new BillingStore(app);
        // The store is bound in place of the Play Store before the activity is built, since the
        // activity starts billing setup as it is created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "billing"), store);
        ActivityController<GooglePlaySDKActivity> controller = Robolectric.buildActivity(GooglePlaySDKActivity.class).setup();
        GooglePlaySDKActivity activity = controller.get();
        settle();
        print("start: billing set up", activity.mIsBillingSetup + ", loading view closed: " + (activity.loadingDialog == null));

        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setSimOperator("46001");
        print("meta-data channel, channel_id", AndroidUtils.getStringMetaData(activity, "channel") + ", "
                + AndroidUtils.getIntMetaData(activity, "channel_id"));
        print("inches", AndroidUtils.getDeviceInch(activity));
        print("SDK", AndroidUtils.getSystemVersionInt(activity));
        print("device id", AndroidUtils.getDeviceId(activity));
        print("SIM operator", AndroidUtils.getSimOperatorInfo(activity));
        print("motion event handled by Unity's player",
                activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 1, 0)));

        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        AlarmReceiver.Register(0, "energy", "Energy full", "Come back and play!", 60, false, 0);
        AlarmReceiver.Register(1, "gift", "Daily gift", "Your gift is waiting", 3600, true, 86400000);
        AlarmReceiver.Register(2, "event", "Event", "The event starts", 7200, false, 0);
        // Slot 2 is unregistered straight away, so two alarms remain armed.
        AlarmReceiver.Unregister(2);
        print("alarms armed", shadowOf(alarms).getScheduledAlarms().size());
        // Fires the next alarm due, the 60-second energy alarm, so its notification is the one
        // read for id 0.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        settle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        print("notification", shown.extras.get(Notification.EXTRA_TITLE) + ": " + shown.extras.get(Notification.EXTRA_TEXT));

        activity.ShowPayView("{\"iosPayCode\":\"gem_pack_1\"}");
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The store has not been set paid, so, as in the activity's test, the answer is a cancel
        // and the toast reports it.
        ActivityResult answer = store.answer(screen.intent);
        shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
        print("purchase", ShadowToast.getTextOfLatestToast());

        AndroidUtils.exitGame(activity);
        // The positive button is the one that kills the process, which ShadowProcess records
        // instead of ending the JVM.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        print("exit: process killed", ShadowProcess.wasKilled(Process.myPid()));

        controller.pause().stop().destroy();
        // Expected to print false, as destroy unbinds the billing service.
        print("destroyed: billing service bound", !shadowOf(app).getBoundServiceConnections().isEmpty());

        // A reboot: a fresh process, with no activity, gets BOOT_COMPLETED.
        ShadowAlarmManager.reset();
        // Without a current activity, the receiver has only the saved preferences to re-arm from,
        // as after a real reboot.
        UnityPlayer.currentActivity = null;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        // The fired one-shot energy alarm was retired, so by the receiver test's rules only the
        // repeating gift alarm is listed here.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            print("armed again after reboot", shadowOf(a.operation).getSavedIntent().getStringExtra("title"));
        }
    }

    static void print(String what, Object result) {
        System.out.println("== " + what + ": " + result);
    }
}
