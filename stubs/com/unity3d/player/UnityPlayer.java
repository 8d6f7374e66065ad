// Stand-in for Unity's player class, which ships inside a Unity export and is not rebuilt here.
// It holds the activity the game runs in and prints every message sent to the Unity side as one line
// on standard output, so that whoever plays Unity's part sees every callback.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
