// Stand-in for Unity's UnityPlayer, which only the Unity engine provides: it prints each message.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println(gameObject + "." + methodName + ": " + message);
    }
}
