// Stand-in for the Unity engine's UnityPlayer, which the game's build brings: only the members the
// plug-in uses. UnitySendMessage logs each message under the tag "Unity" instead of passing it
// to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
