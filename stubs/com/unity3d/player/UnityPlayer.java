/*
 * Stand-in for Unity's player (the host engine, not rebuilt here): the activity that the game runs
 * in, and the message call into the game's scripts, which only reports what it was sent.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        android.util.Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
    }
}
