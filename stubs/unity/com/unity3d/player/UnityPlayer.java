/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer: the engine is not rebuilt here. It holds only
 * the members the plug-in calls, and logs each message sent to the game so that a run can read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Logs the message under the tag "Unity" as object/method/message. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Nothing reaches a game object, unlike Unity, which calls the named method.
        Log.i("Unity", gameObject + "/" + method + "/" + message);
    }
}
