/*
 * Exercises the public SDK surface under Robolectric: initialization and its sdk_init event, the
 * session lookup at start, log-level filtering, presenter callbacks, deeplink routing, and the
 * builders and parsers of the value types. Each test starts the SDK through startSdk and drives it
 * with a plain host activity. It then checks either the requests the shared ApiServer recorded or
 * the state the SDK reports. Background work is awaited by pumping the main looper with awaitMain
 * until a listener counter or a screen reaches the expected state. The base class drops the
 * singleton and the log adapter after every test, while the server lives for the whole class, so
 * tests that read requests call clearReceived first.
 */
package com.brivirex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.brivirex.sdk.SdkConfiguration.SdkLogLevel;
import com.brivirex.sdk.activities.CandlestickSdkActivity;
import com.brivirex.sdk.consent.ConsentFlowAvailability;
import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.portal.PortalFragment;
import com.brivirex.sdk.portal.PresenterActivitySettings;
import com.brivirex.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SdkApiTest extends SdkTestSupport {
    /**
     * JUnit builds a new test instance per test, so each test gets a freshly set-up host;
     * shadowOf(host) queues the activities the SDK starts from it.
     */
    final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Scans the recorded requests in order and parses the body of the first one on an sdk_init
     * path, or returns null when none arrived. Callers clear the list first so an event from an
     * earlier start is not picked up.
     */
    JSONObject sdkInitBody() throws Exception {
        for (ApiServer.Received r : server.received()) {
            if (r.path.startsWith("/event/sdk_init/")) return new JSONObject(r.body);
        }
        return null;
    }

    @Test
    public void initializeSendsInitLoadsVariantsLooksUpSessionAndCallsListenerOnce() throws Exception {
        CandlestickSdkImpl sdk = startSdk();
        server.clearReceived();
        AtomicInteger inits = new AtomicInteger();
        sdk.setListener(inits::incrementAndGet);
        // A null user id fails with NullPointerException before initialization begins, so the
        // app-connect status is still NOT_INITIALIZED afterwards.
        assertThrows(NullPointerException.class, () -> sdk.initialize(host, null));
        assertEquals(AppConnectStatus.NOT_INITIALIZED, sdk.getAppConnectManager().getState().getStatus());

        sdk.initialize(host, "user-2");
        // The listener is called on the main looper once background initialization ends, which is
        // why the condition is polled through awaitMain.
        awaitMain(() -> inits.get() == 1);

        JSONObject init = sdkInitBody();
        assertEquals("user-2", init.getString("inGameUserId"));
        // cfAvailable is true because the server's consent_flow experiment is "available", which
        // also makes the manager report AVAILABLE.
        assertTrue(init.getBoolean("cfAvailable"));
        assertEquals(ConsentFlowAvailability.AVAILABLE, sdk.getConsentFlowManager().getConsentFlowAvailability());
        // No tokens were stored, so the session lookup ends DISCONNECTED.
        assertEquals(AppConnectStatus.DISCONNECTED, sdk.getAppConnectManager().getState().getStatus());
        // Lets late background work finish and drains the looper again, so a second listener call
        // would show up as a count of 2.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, inits.get());
    }

    @Test
    public void initEventCarriesTheAccountOfAStoredSession() throws Exception {
        CandlestickSdkImpl sdk = startSdk();
        // A session persisted before initialize is found by its lookup, giving CONNECTED and the
        // account id in the init event.
        JSONObject t = issueTokens("acc-init", "+15550100");
        sdk.sdkContainer.accessTokenManager.persistTokens(t.getString("accessToken"), t.getString("refreshToken"));
        server.clearReceived();
        AtomicInteger inits = new AtomicInteger();
        sdk.setListener(inits::incrementAndGet);
        sdk.initialize(host, "user-2");
        awaitMain(() -> inits.get() == 1);

        assertEquals(AppConnectStatus.CONNECTED, sdk.getAppConnectManager().getState().getStatus());
        assertEquals("acc-init", sdkInitBody().getString("userAccountId"));
    }

    @Test
    public void failedVariantsAndInitEventStillFinishInitialization() {
        CandlestickSdkImpl sdk = startSdk();
        // Each answerNextWith makes only the next request on that path fail with 500. The listener
        // must still be called once, availability stays NOT_DETERMINED without variants, and the
        // failed event is logged.
        server.answerNextWith("/v2/sdk/variants/", 500, "{}");
        server.answerNextWith("/event/sdk_init/", 500, "{}");
        AtomicInteger inits = new AtomicInteger();
        sdk.setListener(inits::incrementAndGet);
        sdk.initialize(host, "user-2");
        awaitMain(() -> inits.get() == 1);

        assertEquals(ConsentFlowAvailability.NOT_DETERMINED, sdk.getConsentFlowManager().getConsentFlowAvailability());
        assertEquals(AppConnectStatus.DISCONNECTED, sdk.getAppConnectManager().getState().getStatus());
        assertTrue(log.toString(), log.toString().contains("Failed to track the SDK init event."));
    }

    @Test
    public void logLevelDropsLowerMessagesAndAdaptersGetTheRest() {
        CandlestickSdkImpl sdk = startSdk();
        // With WARNING as the minimum level, the debug line from handleDeeplink and the info line
        // from resetUserConsent are both dropped. The log is cleared after the configuration
        // change so that start-up lines do not count.
        sdk.setConfiguration(SdkConfiguration.builder().minLogLevel(SdkLogLevel.WARNING).build());
        log.clear();
        sdk.handleDeeplink("https://example.org/x", host);
        sdk.getConsentFlowManager().resetUserConsent();
        assertEquals(List.of(), new ArrayList<>(log));

        // DEBUG lets both lines through, in the base class's "LEVEL tag: message" form and in call
        // order.
        sdk.setConfiguration(SdkConfiguration.builder().minLogLevel(SdkLogLevel.DEBUG).build());
        sdk.handleDeeplink("https://example.org/x", host);
        sdk.getConsentFlowManager().resetUserConsent();
        assertEquals(List.of("D Candlestick: [DeeplinksManager] Handling 'https://example.org/x'...",
                "I Candlestick: [FlowManager] User consent reset."), new ArrayList<>(log));

        // an adapter may be removed while a message is handed out
        Logger.addAdapter(new Logger.Adapter() {
            @Override public void d(String tag, String message) { }
            // Removes itself from inside i(), while the logger is handing out that very message.
            @Override public void i(String tag, String message) { Logger.removeAdapter(this); }
            @Override public void w(String tag, String message, Throwable t) { }
            @Override public void e(String tag, String message, Throwable t) { }
        });
        // Removing an adapter during dispatch must neither throw nor skip the test's own adapter,
        // so the log grows from 2 to 3 with the reset line last.
        sdk.getConsentFlowManager().resetUserConsent();
        assertEquals("I Candlestick: [FlowManager] User consent reset.", log.get(log.size() - 1));
        assertEquals(3, log.size());
    }

    @Test
    public void presenterFollowsTheSdkActivity() {
        CandlestickSdkImpl sdk = startSdk();
        List<String> seen = new ArrayList<>();
        sdk.getPresenter().setListener(new PresenterListener() {
            @Override public void onPortalShow() { seen.add("show"); }
            @Override public void onPortalDismiss() { seen.add("dismiss"); }
        });
        // setup() runs the SDK screen through create and resume, which must fire onPortalShow.
        // Tearing it down must then fire onPortalDismiss, in that order.
        ActivityController<CandlestickSdkActivity> screen = Robolectric.buildActivity(CandlestickSdkActivity.class,
                new Intent(host, CandlestickSdkActivity.class)).setup();
        assertEquals(List.of("show"), seen);
        screen.pause().stop().destroy();
        assertEquals(List.of("show", "dismiss"), seen);
    }

    /**
     * Returns the URL last loaded into the PortalFragment's WebView in the fragment container, or
     * "" while the container holds no PortalFragment or its WebView is null. It is used as an
     * awaitMain condition.
     */
    static String portalUrl(CandlestickSdkActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PortalFragment f
                && f.webView != null ? String.valueOf(shadowOf(f.webView).getLastLoadedUrl()) : "";
    }

    @Test
    public void sdkDeeplinkOpensItsRouteOthersReturnFalse() throws Exception {
        CandlestickSdkImpl sdk = startSdk();
        // A link on the portal host opens the SDK screen with COMMAND_SHOW_ROUTE, and the URL is
        // split into path "/earnings/offers" and query "tab=2&x=y".
        assertTrue(sdk.handleDeeplink("https://portal-sdk.vendor.example/earnings/offers?tab=2&x=y", host));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(CandlestickSdkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(CandlestickSdkActivity.COMMAND_SHOW_ROUTE, started.getStringExtra(CandlestickSdkActivity.EXTRA_COMMAND));
        assertEquals("/earnings/offers", started.getStringExtra(CandlestickSdkActivity.EXTRA_PATH));
        assertEquals("tab=2&x=y", started.getStringExtra(CandlestickSdkActivity.EXTRA_QUERY));

        // A different host, a non-https scheme, a missing scheme, a blank, an empty and a null URL
        // all return false, and none of them starts anything (checked below).
        for (String url : new String[]{"https://example.org/earnings", "ftp://portal-sdk.vendor.example/a", "portal-sdk.vendor.example/a", " ", "", null}) {
            assertFalse(url, sdk.handleDeeplink(url, host));
        }
        assertNull(shadowOf(host).getNextStartedActivity());

        // The manifest must declare the screen singleTop, so a later link reaches the running
        // screen through onNewIntent instead of stacking a second one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, host.getPackageManager().getActivityInfo(started.getComponent(), 0).launchMode);
        // a link while the screen runs is delivered to it and loads that route there
        AtomicInteger inits = new AtomicInteger();
        sdk.setListener(inits::incrementAndGet);
        sdk.initialize(Robolectric.buildActivity(Activity.class).setup().get(), "user-3");
        awaitMain(() -> inits.get() == 1);
        // Runs the screen from the intent captured above; its portal loads only after the terms
        // dialog is accepted.
        ActivityController<CandlestickSdkActivity> screen = Robolectric.buildActivity(CandlestickSdkActivity.class, started).setup();
        agreeToTos(screen.get());
        awaitMain(() -> portalUrl(screen.get()).contains("/earnings/offers"));
        // Redelivers the same command with a different EXTRA_PATH, as a second link would. The
        // running screen must load "/earnings/history" into its existing portal.
        screen.newIntent(new Intent(started).putExtra(CandlestickSdkActivity.EXTRA_PATH, "/earnings/history"));
        awaitMain(() -> portalUrl(screen.get()).contains("/earnings/history"));
    }

    @Test
    public void valueTypesBuildRoundTripAndFallBack() {
        // The builder's default minimum level is INFO.
        assertEquals(SdkLogLevel.INFO, SdkConfiguration.builder().build().getMinLogLevel());
        assertEquals(SdkLogLevel.ERROR, SdkConfiguration.builder().minLogLevel(SdkLogLevel.ERROR).build().getMinLogLevel());
        // Ordinal 3 maps to ERROR; 4 is out of range and throws IllegalArgumentException.
        assertEquals(SdkLogLevel.ERROR, SdkLogLevel.valueOfOrdinal(3));
        assertThrows(IllegalArgumentException.class, () -> SdkLogLevel.valueOfOrdinal(4));

        // triggerName stays null unless set, and a later call replaces an earlier one, so "a" then
        // "b" yields "u/b".
        assertNull(EarningsActivitySettings.builder("u").build().triggerName);
        EarningsActivitySettings earnings = EarningsActivitySettings.builder("u").triggerName("a").triggerName("b").build();
        assertEquals("u/b", earnings.getUserId() + "/" + earnings.getTriggerName());

        Intent carrier = new Intent();
        // toIntentExtras writes the target intent into the carrier's extras and fromIntent reads
        // it back with the same data Uri. An intent without those extras gives a null target, and
        // a null intent on either side throws IllegalArgumentException.
        PresenterActivitySettings.builder().targetIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://t"))).build().toIntentExtras(carrier);
        assertEquals(Uri.parse("app://t"), PresenterActivitySettings.fromIntent(carrier).getTargetIntent().getData());
        assertNull(PresenterActivitySettings.fromIntent(new Intent()).getTargetIntent());
        assertThrows(IllegalArgumentException.class, () -> PresenterActivitySettings.fromIntent(null));
        assertThrows(IllegalArgumentException.class, () -> PresenterActivitySettings.builder().build().toIntentExtras(null));

        // safeValueOf matches the exact constant name only. Null, empty, lower-case and unknown
        // names return the fallback passed in.
        assertEquals(CandlestickEnvironment.STAGING, CandlestickEnvironment.safeValueOf("STAGING", CandlestickEnvironment.PRODUCTION));
        for (String name : new String[]{null, "", "staging", "NOPE"}) {
            assertEquals(CandlestickEnvironment.DEVELOPMENT, CandlestickEnvironment.safeValueOf(name, CandlestickEnvironment.DEVELOPMENT));
        }
    }
}
