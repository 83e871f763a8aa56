/*
 * Exercises the consent flow. When consent is unknown and the flow is available, initialize opens
 * a consent portal; closing it records ACCEPTED and calls the flow listener. The test class also
 * covers the sign-up flow, availability taken from the server's variants, and the Unity plugin
 * that forwards the same calls. init starts and initializes the SDK from a host activity, and
 * runConsentFlow then takes the started intent, runs the screen, accepts the terms and presses the
 * close button. The server's experiment and the static UnityPlayer fields are shared across tests,
 * so resetUnity restores them after each one.
 */
package com.brivirex.sdk.consent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brivirex.sdk.R;
import com.brivirex.sdk.SdkTestSupport;
import com.brivirex.sdk.activities.CandlestickSdkActivity;
import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.portal.PortalFragment;
import com.brivirex.sdk.portal.PortalIntent.PortalType;
import com.brivirex.sdk.unity.ConsentFlowManagerPlugin;
import com.brivirex.sdk.utils.PortalPath;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest extends SdkTestSupport {
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Clears the static Unity state and sets the consent_flow experiment back to "available",
     * which later tests rely on.
     */
    @After
    public void resetUnity() {
        UnityPlayer.currentActivity = null;
        UnityPlayer.sentMessages.clear();
        server.setExperiment("consent_flow", "available");
    }

    CandlestickSdkImpl init() {
        CandlestickSdkImpl sdk = startSdk();
        AtomicInteger inits = new AtomicInteger();
        sdk.setListener(inits::incrementAndGet);
        sdk.initialize(host, "user-7");
        awaitMain(() -> inits.get() == 1);
        return sdk;
    }

    /** Opens the consent portal that the SDK started in the host, then closes it with its close button. */
    void runConsentFlow() {
        // getNextStartedActivity removes the intent it returns, so the lambda stores it in this
        // array slot in the same call that tests it.
        Intent[] started = new Intent[1];
        awaitMain(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        Intent intent = started[0];
        // The consent flow must open the earnings welcome page as a CONSENT_FLOW portal.
        assertEquals(CandlestickSdkActivity.COMMAND_SHOW_PORTAL, intent.getStringExtra(CandlestickSdkActivity.EXTRA_COMMAND));
        assertEquals(PortalType.CONSENT_FLOW, intent.getSerializableExtra(CandlestickSdkActivity.EXTRA_PORTAL_TYPE));
        assertEquals(PortalPath.EARNINGS_WELCOME_PAGE_PATH, intent.getStringExtra(CandlestickSdkActivity.EXTRA_PATH));
        ActivityController<CandlestickSdkActivity> screen = Robolectric.buildActivity(CandlestickSdkActivity.class, intent).setup();
        agreeToTos(screen.get());
        awaitMain(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PortalFragment);
        // Pressing the portal's close button finishes the screen; tearing it down afterwards lets
        // the finish be reported.
        screen.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .requireView().findViewById(R.id.closeButton).performClick();
        awaitMain(() -> screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /**
     * Substring match on the raw request path and body, so the text must match the JSON exactly as
     * the SDK writes it, quotes included.
     */
    boolean received(String path, String text) {
        return server.received().stream().anyMatch(r -> r.path.contains(path) && r.body.contains(text));
    }

    @Test
    public void consentFlowPresentedAfterInitializeThenSignUpFlow() {
        CandlestickSdkImpl sdk = init();
        ConsentFlowManager flows = sdk.getConsentFlowManager();
        AtomicInteger finished = new AtomicInteger();
        flows.setListener(finished::incrementAndGet);
        assertEquals(ConsentFlowAvailability.AVAILABLE, flows.getConsentFlowAvailability());
        assertEquals(UserConsentStatus.UNKNOWN, flows.getUserConsentStatus());

        runConsentFlow();
        awaitMain(() -> finished.get() == 1);
        assertEquals(UserConsentStatus.ACCEPTED, flows.getUserConsentStatus());
        // The flow must report a start with trigger "initialize" and a close by the close button,
        // and the finish listener fires only once.
        awaitMain(() -> received("/flow_start", "\"earningsTriggerName\":\"initialize\"")
                && received("/ui_close", "\"closeMethod\":\"close_button\""));
        assertEquals(1, finished.get());

        // presentSignUpFlow starts the screen at once, so no awaitMain is needed before reading
        // the intent.
        flows.presentSignUpFlow(host, "shop");
        Intent signUp = shadowOf(host).getNextStartedActivity();
        assertEquals(CandlestickSdkActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(CandlestickSdkActivity.COMMAND_SHOW_PORTAL, signUp.getStringExtra(CandlestickSdkActivity.EXTRA_COMMAND));
        assertEquals(PortalType.SIGN_UP_FLOW, signUp.getSerializableExtra(CandlestickSdkActivity.EXTRA_PORTAL_TYPE));
        assertEquals(PortalPath.SIGN_UP_FLOW_PATH, signUp.getStringExtra(CandlestickSdkActivity.EXTRA_PATH));
        assertEquals("shop", signUp.getStringExtra(CandlestickSdkActivity.EXTRA_TRIGGER_NAME));

        // consent already given: a new start's initialize presents nothing
        CandlestickSdkImpl.instance = null;
        flows = init().getConsentFlowManager();
        assertEquals(UserConsentStatus.ACCEPTED, flows.getUserConsentStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        flows.resetUserConsent();
        assertEquals(UserConsentStatus.UNKNOWN, flows.getUserConsentStatus());
    }

    @Test
    public void availabilityFollowsVariants() {
        CandlestickSdkImpl sdk = startSdk();
        // Before initialize loads variants, availability is NOT_DETERMINED.
        assertEquals(ConsentFlowAvailability.NOT_DETERMINED, sdk.getConsentFlowManager().getConsentFlowAvailability());
        CandlestickSdkImpl.instance = null;
        // With the experiment "unavailable", the manager reports NOT_AVAILABLE and the init event
        // sends cfAvailable false.
        server.setExperiment("consent_flow", "unavailable");
        server.clearReceived();
        assertEquals(ConsentFlowAvailability.NOT_AVAILABLE, init().getConsentFlowManager().getConsentFlowAvailability());
        assertTrue(received("/event/sdk_init/", "\"cfAvailable\":false"));
    }

    @Test
    public void unityPluginForwardsTheConsentFlow() {
        // The plugin works on UnityPlayer.currentActivity, so the screens it starts are queued on
        // the host.
        UnityPlayer.currentActivity = host;
        assertEquals(ConsentFlowAvailability.NOT_DETERMINED.value, ConsentFlowManagerPlugin.getConsentFlowAvailability());
        init();
        // Registers the plugin's listener before the flow is closed, so the finish reaches
        // UnityPlayer.
        ConsentFlowManagerPlugin.initialize();
        assertEquals(ConsentFlowAvailability.AVAILABLE.value, ConsentFlowManagerPlugin.getConsentFlowAvailability());
        assertEquals(UserConsentStatus.UNKNOWN.value, ConsentFlowManagerPlugin.getUserConsentStatus());

        runConsentFlow();
        awaitMain(() -> !UnityPlayer.sentMessages.isEmpty());
        // Exactly one message goes to the Unity callback object, with an empty argument.
        assertEquals("[CSConsentFlowManagerCallbacks.ForwardOnConsentFlowFinished(\"\")]", UnityPlayer.sentMessages.toString());
        assertEquals(UserConsentStatus.ACCEPTED.value, ConsentFlowManagerPlugin.getUserConsentStatus());
        ConsentFlowManagerPlugin.resetUserConsent();
        assertEquals(UserConsentStatus.UNKNOWN.value, ConsentFlowManagerPlugin.getUserConsentStatus());

        ConsentFlowManagerPlugin.presentSignUpFlow("unity");
        Intent signUp = shadowOf(host).getNextStartedActivity();
        assertEquals(PortalType.SIGN_UP_FLOW, signUp.getSerializableExtra(CandlestickSdkActivity.EXTRA_PORTAL_TYPE));
        assertEquals("unity", signUp.getStringExtra(CandlestickSdkActivity.EXTRA_TRIGGER_NAME));
    }
}
