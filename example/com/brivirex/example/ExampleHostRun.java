/*
 * Runs the example host under Robolectric against a local ApiServer and prints what the SDK and
 * that server report. The server's base URL is put in a system property before the initializer's
 * content provider and the host activity are created, so the value is set before the SDK starts.
 * After each SDK step the main looper is pumped and the started activities are printed. The Unity
 * plugin then repeats the consent calls, and at the end every request the server recorded is
 * printed before it stops.
 */
package com.brivirex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brivirex.sdk.CandlestickSdkInitializer;
import com.brivirex.sdk.unity.ConsentFlowManagerPlugin;
import com.brivirex.sdk.utils.Logger;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

/**
 * Starts the example host under Robolectric against the API stand-in on this machine and prints
 * what the SDK reports. A run, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {
    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer().start();
        System.setProperty("candlestick.sdk.apiBaseUrl", server.baseUrl());
        Logger.addAdapter(new Logger.Adapter() {
            @Override public void d(String tag, String message) { System.out.println("sdk D " + message); }
            @Override public void i(String tag, String message) { System.out.println("sdk I " + message); }
            @Override public void w(String tag, String message, Throwable e) { System.out.println("sdk W " + message + " " + e); }
            @Override public void e(String tag, String message, Throwable e) { System.out.println("sdk E " + message + " " + e); }
        });
        Robolectric.setupContentProvider(CandlestickSdkInitializer.class);
        ExampleHostActivity activity = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        pumpMainLooper();
        // Drains the activity's started-activity queue in order, stopping when
        // getNextStartedActivity returns null.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("host: started " + started.getComponent().getShortClassName() + " " + started.getExtras());
        }

        UnityPlayer.currentActivity = activity;
        ConsentFlowManagerPlugin.initialize();
        pumpMainLooper();
        System.out.println("unity: consent status " + ConsentFlowManagerPlugin.getUserConsentStatus()
                + ", availability " + ConsentFlowManagerPlugin.getConsentFlowAvailability());
        ConsentFlowManagerPlugin.presentSignUpFlow("unity");
        // The result is dereferenced directly, so this line expects presentSignUpFlow to have
        // started an activity; with none queued it throws NullPointerException.
        System.out.println("unity: started " + shadowOf(activity).getNextStartedActivity().getExtras());
        System.out.println("unity: messages sent " + UnityPlayer.sentMessages);

        for (ApiServer.Received request : server.received()) {
            System.out.println("api stand-in: " + request.method + " " + request.path + " -> " + request.status + " " + request.body);
        }
        server.stop();
    }

    /**
     * Idles the main looper 300 times with 10 ms sleeps, about three seconds in all, so that work
     * posted from background threads has time to reach the looper and run.
     */
    private static void pumpMainLooper() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
