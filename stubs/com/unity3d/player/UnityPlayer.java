// Stand-in for the Unity engine's UnityPlayer: the engine is not rebuilt here. A message sent to
// a game object is written to the log under the tag "Unity", where a host or test can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    /**
     * Only logs the call, unlike Unity, which delivers the message to the game object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
