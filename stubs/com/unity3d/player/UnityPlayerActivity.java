/*
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayerActivity, with only the members
 * that this project uses. Unity's build supplies the real one; the jar leaves this out.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
