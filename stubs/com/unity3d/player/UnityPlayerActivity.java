// Stand-in for the Unity engine's UnityPlayerActivity, which the game's build brings: an empty
// Activity that makes itself UnityPlayer.currentActivity when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
