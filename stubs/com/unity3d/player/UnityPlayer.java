/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine provides and which
 * can't run here. It has only the members that EvsaVioPlugin looks up by reflection: the game's
 * current activity, and UnitySendMessage, which prints each message to standard output instead of
 * handing it to a game object. Test classpath only.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Null until a test assigns it, unlike Unity, which sets it itself.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage: " + gameObject + " / " + method + " / \"" + message + "\"");
    }
}
