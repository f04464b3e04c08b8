package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: only the one member that
 * this code uses.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
