package com.unity3d.player;

import android.app.Activity;

/** Stand-in for the Unity engine's player; the game brings the real one, so the jar leaves it out. */
public class UnityPlayer {
    public static Activity currentActivity;
}
