// Stand-in for Unity's player class: Unity's engine is not part of this build. It holds the
// activity Unity runs in and logs each message sent to a C# object (tag "Unity"), where a run
// can read it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
