package com.brivirex.sdk.consent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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

    /** Opens a consent portal as the host can, then closes it with its close button. */
    void runConsentFlow() {
        Intent intent = new Intent(host, CandlestickSdkActivity.class)
                .putExtra(CandlestickSdkActivity.EXTRA_COMMAND, CandlestickSdkActivity.COMMAND_SHOW_PORTAL)
                .putExtra(CandlestickSdkActivity.EXTRA_PORTAL_TYPE, PortalType.CONSENT_FLOW)
                .putExtra(CandlestickSdkActivity.EXTRA_PATH, PortalPath.EARNINGS_WELCOME_PAGE_PATH)
                .putExtra(CandlestickSdkActivity.EXTRA_TRIGGER_NAME, "level_end");
        ActivityController<CandlestickSdkActivity> screen = Robolectric.buildActivity(CandlestickSdkActivity.class, intent).setup();
        awaitMain(() -> screen.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PortalFragment);
        ((PortalFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer))
                .requireView().findViewById(R.id.closeButton).performClick();
        awaitMain(() -> screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    boolean received(String path, String text) {
        return server.received().stream().anyMatch(r -> r.path.contains(path) && r.body.contains(text));
    }

    @Test
    public void signUpAndConsentFlows() {
        CandlestickSdkImpl sdk = init();
        ConsentFlowManager flows = sdk.getConsentFlowManager();
        AtomicInteger finished = new AtomicInteger();
        flows.setListener(finished::incrementAndGet);
        assertEquals(ConsentFlowAvailability.AVAILABLE, flows.getConsentFlowAvailability());
        assertEquals(UserConsentStatus.UNKNOWN, flows.getUserConsentStatus());

        flows.presentSignUpFlow(host, "shop");
        Intent signUp = shadowOf(host).getNextStartedActivity();
        assertEquals(CandlestickSdkActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(CandlestickSdkActivity.COMMAND_SHOW_PORTAL, signUp.getStringExtra(CandlestickSdkActivity.EXTRA_COMMAND));
        assertEquals(PortalType.SIGN_UP_FLOW, signUp.getSerializableExtra(CandlestickSdkActivity.EXTRA_PORTAL_TYPE));
        assertEquals(PortalPath.SIGN_UP_FLOW_PATH, signUp.getStringExtra(CandlestickSdkActivity.EXTRA_PATH));
        assertEquals("shop", signUp.getStringExtra(CandlestickSdkActivity.EXTRA_TRIGGER_NAME));

        runConsentFlow();
        awaitMain(() -> finished.get() == 1);
        assertEquals(UserConsentStatus.ACCEPTED, flows.getUserConsentStatus());
        awaitMain(() -> received("/flow_start", "\"earningsTriggerName\":\"level_end\"")
                && received("/ui_close", "\"closeMethod\":\"close_button\""));

        CandlestickSdkImpl.instance = null;
        flows = startSdk().getConsentFlowManager();
        assertEquals(UserConsentStatus.ACCEPTED, flows.getUserConsentStatus());
        flows.resetUserConsent();
        assertEquals(UserConsentStatus.UNKNOWN, flows.getUserConsentStatus());
    }

    @Test
    public void availabilityFollowsVariants() {
        CandlestickSdkImpl sdk = startSdk();
        assertEquals(ConsentFlowAvailability.NOT_DETERMINED, sdk.getConsentFlowManager().getConsentFlowAvailability());
        CandlestickSdkImpl.instance = null;
        server.setExperiment("consent_flow", "unavailable");
        server.clearReceived();
        assertEquals(ConsentFlowAvailability.NOT_AVAILABLE, init().getConsentFlowManager().getConsentFlowAvailability());
        assertTrue(received("/event/sdk_init/", "\"cfAvailable\":false"));
    }

    @Test
    public void unityPluginForwardsTheConsentFlow() {
        UnityPlayer.currentActivity = host;
        assertEquals(ConsentFlowAvailability.NOT_DETERMINED.value, ConsentFlowManagerPlugin.getConsentFlowAvailability());
        init();
        ConsentFlowManagerPlugin.initialize();
        assertEquals(2, ConsentFlowManagerPlugin.getConsentFlowAvailability());
        assertEquals(1, ConsentFlowManagerPlugin.getUserConsentStatus());

        runConsentFlow();
        awaitMain(() -> !UnityPlayer.sentMessages.isEmpty());
        assertEquals("[CSConsentFlowManagerCallbacks.ForwardOnConsentFlowFinished(\"\")]", UnityPlayer.sentMessages.toString());
        assertEquals(2, ConsentFlowManagerPlugin.getUserConsentStatus());
        ConsentFlowManagerPlugin.resetUserConsent();
        assertEquals(1, ConsentFlowManagerPlugin.getUserConsentStatus());

        ConsentFlowManagerPlugin.presentSignUpFlow("unity");
        Intent signUp = shadowOf(host).getNextStartedActivity();
        assertEquals(PortalType.SIGN_UP_FLOW, signUp.getSerializableExtra(CandlestickSdkActivity.EXTRA_PORTAL_TYPE));
        assertEquals("unity", signUp.getStringExtra(CandlestickSdkActivity.EXTRA_TRIGGER_NAME));
    }
}
