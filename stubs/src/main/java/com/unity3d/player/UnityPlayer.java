// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), the engine that hosts the ad plugin.
// Unity itself cannot be had here: this holds the activity Unity would run in and records each
// message the plugin sends to a Unity script, printing it as it arrives.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /**
     * Null until a caller sets it; Unity sets it itself.
     */
    public static Activity currentActivity;

    /** Each message received, as "object.method(text)", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String text) {
        String message = gameObject + "." + method + "(" + text + ")";
        messages.add(message);
        System.out.println("Unity received " + message);
    }
}
