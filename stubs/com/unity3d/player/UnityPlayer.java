/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, with only the members that this
 * project calls. Unity's build supplies the real one; the jar leaves this out.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /** Unity hands the message to a script; here it is logged, so a run shows what Unity was sent. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }

    public boolean injectEvent(InputEvent event) {
        return true;
    }
}
