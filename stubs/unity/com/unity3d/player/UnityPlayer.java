package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plain stand-in for Unity's player class, so the Unity plug-in compiles and runs without Unity.
 * It is not Unity's code: it only holds the current activity and keeps every message sent to the
 * Unity side, so a run can show what the plug-in forwarded.
 */
public class UnityPlayer {

    /** The activity Unity runs in; the host (or a test) sets it. */
    public static Activity currentActivity;

    /** Every message sent so far, oldest first. */
    public static final List<Message> sentMessages = Collections.synchronizedList(new ArrayList<>());

    /** Records the message instead of delivering it to a Unity GameObject. */
    public static void UnitySendMessage(String gameObject, String method, String msg) {
        sentMessages.add(new Message(gameObject, method, msg));
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", \"" + msg + "\")");
    }

    /** One UnitySendMessage call. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String msg;

        public Message(String gameObject, String method, String msg) {
            this.gameObject = gameObject;
            this.method = method;
            this.msg = msg;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(\"" + msg + "\")";
        }
    }
}
