/*
 * Runs SDK network services against the stub API server from SdkTestSupport and checks both the
 * requests the server logged and what the services parse from its answers. calls() filters the
 * server log by path fragment, and statusOf runs a blocking call and extracts the HTTP status from
 * its exception chain. The first test covers init tracking, adjust events, experiment variants and
 * portal version lookup. The second covers error statuses, a challenge shown through the recaptcha
 * listener before the request succeeds, and a 401 that triggers one token refresh and a retry.
 */
package com.brivirex.sdk.network;

import static org.junit.Assert.*;

import com.brivirex.sdk.SdkTestSupport;
import com.brivirex.sdk.experiments.ExperimentsVariants;
import com.brivirex.sdk.experiments.ExperimentsVariantsRequest;
import com.brivirex.sdk.impl.SdkContainer;
import com.brivirex.sdk.internal.http.BaseNetworkService.HttpStatusException;
import com.brivirex.sdk.internal.http.HttpRequest;
import com.brivirex.sdk.internal.tracking.AdjustEvent;
import com.brivirex.sdk.internal.tracking.SdkInitParams;
import com.brivirex.sdk.network.services.EventsService;
import com.brivirex.sdk.portal.PortalCloseButtonStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkServicesTest extends SdkTestSupport {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Matching is by substring, so "/versions/" also matches "/versions/sdk-ui". Entries keep the
     * server's receive order.
     */
    private List<ApiServer.Received> calls(String pathPart) {
        return server.received().stream().filter(r -> r.path.contains(pathPart)).collect(Collectors.toList());
    }

    /**
     * blockingGet may wrap the HTTP error, so the cause chain is walked until an
     * HttpStatusException appears. Other errors are rethrown unchanged, and a call that succeeds
     * fails the test with an AssertionError.
     */
    private static int statusOf(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof HttpStatusException) return ((HttpStatusException) t).status;
            }
            throw e;
        }
        throw new AssertionError("no error");
    }

    @Test
    public void servicesReachTheApiAndReturnWhatItSent() throws Exception {
        SdkContainer c = startSdk().sdkContainer;
        EventsService events = c.eventsManager.eventsService;
        SdkInitParams params = new SdkInitParams();
        params.packageName = "org.host.game";
        params.deviceId = "install-1";
        params.sdkVersion = "2.1.20";
        // blockingGet waits for the sdk_init answer. The returned map carries fields of that
        // answer, such as initId, which later events reuse.
        Map<String, String> init = events.trackSdkInit(params).blockingGet();
        ApiServer.Received initCall = calls("/event/sdk_init/").get(0);
        // The header sent is not the bare sdkVersion from params but the longer value asserted
        // here.
        assertEquals("2.1.20.20120", initCall.headers.get("sdk-version"));
        assertEquals("install-1", new JSONObject(initCall.body).getString("deviceId"));
        assertNotNull(init.get("initId"));

        AdjustEvent event = new AdjustEvent("ev/1");
        event.packageName = "org.host.game";
        event.initId = init.get("initId");
        event.callbackParams.put("level", "3");
        // The caller sets platform to "ios", but the sent body says "android", so the SDK's own
        // platform value overrides callback params.
        event.callbackParams.put("platform", "ios");
        // The event is sent without a handle to wait on, so the test polls until the server logs
        // the call with a nonzero, answered status.
        events.trackAdjustEvent(event);
        awaitMain(() -> !calls("/sdk/event/").isEmpty() && calls("/sdk/event/").get(0).status != 0);
        ApiServer.Received adjust = calls("/sdk/event/").get(0);
        assertEquals(204, adjust.status);
        // The event token "ev/1" is sent as one percent-encoded path segment, with "/" becoming
        // "%2F".
        assertTrue(adjust.path.endsWith("/sdk/event/ev%2F1"));
        JSONObject body = new JSONObject(adjust.body);
        assertEquals("3", body.getString("level"));
        assertEquals("android", body.getString("platform"));

        // Variants are read from the server's payload: remote_portal "disabled" makes
        // isRemotePortalAllowed false, and "bottom-left" maps to Position.BOTTOM_LEFT.
        server.setExperiment("remote_portal", "disabled");
        server.setExperiment("close_button", "bottom-left");
        ExperimentsVariants variants = c.experimentsVariantsManager.experimentsVariantsService
                .getVariants(new ExperimentsVariantsRequest("install-1")).blockingGet().getVariants();
        assertEquals("install-1", calls("/json-payload").get(0).params.get("installationId"));
        assertFalse(variants.isRemotePortalAllowed());
        assertEquals("disabled", variants.getExperiments().getString("remote_portal"));
        assertEquals(PortalCloseButtonStyle.Position.BOTTOM_LEFT, variants.getPortalCloseButtonStyle().position);

        // The stub now serves portal version 3.4.5 from a temporary folder.
        server.createPortal(tmp.newFolder(), "3.4.5");
        assertEquals("3.4.5", c.portalVersionRepository.getRemotePortalVersionString().blockingGet());
        ApiServer.Received versionCall = calls("/versions/sdk-ui").get(0);
        // The version request carries the repository's stored installation id as a query
        // parameter.
        assertEquals(c.installationIdRepository.installationIdCall.blockingGet(), versionCall.params.get("installationId"));
        AtomicReference<Object> result = new AtomicReference<>();
        // In the callback form, success and error both write into result, so the wait ends either
        // way and the value is then checked.
        c.portalVersionRepository.getRemotePortalVersionString(result::set, result::set);
        awaitMain(() -> result.get() != null);
        assertEquals("3.4.5", result.get());
    }

    @Test
    public void badStatusChallengeAndUnauthorized() throws Exception {
        SdkContainer c = startSdk().sdkContainer;
        server.createPortal(tmp.newFolder(), "3.4.5");
        // Overrides the next answer for paths containing "/versions/". The 503 must surface as
        // HttpStatusException.status.
        server.answerNextWith("/versions/", 503, "{}");
        assertEquals(503, statusOf(() -> c.portalVersionRepository.getRemotePortalVersionString().blockingGet()));
        server.answerNextWith("/versions/", 404, "{}");
        AtomicReference<Object> result = new AtomicReference<>();
        // In the callback form, the 404 reaches the error consumer as an HttpStatusException
        // instead of being thrown.
        c.portalVersionRepository.getRemotePortalVersionString(result::set, result::set);
        awaitMain(() -> result.get() != null);
        assertEquals(404, ((HttpStatusException) result.get()).status);

        List<String> shown = new ArrayList<>();
        // The listener finishes each challenge as soon as it is shown, so the request waiting on
        // it can continue.
        c.recaptchaPortalService.setListener(id -> {
            shown.add(id);
            c.recaptchaPortalService.notifyChallengeFinished(id);
        });
        // The server demands one challenge on the next request; the version call still returns
        // 3.4.5, and the shown ids match those the server issued.
        server.challengeNext(1);
        assertEquals("3.4.5", c.portalVersionRepository.getRemotePortalVersionString().blockingGet());
        assertEquals(server.issuedChallenges(), shown);
        assertEquals(1, shown.size());

        // A session is created with an unauthenticated raw request, and the returned tokens are
        // stored so later calls carry a bearer token.
        HttpRequest.Builder login = new HttpRequest.Builder("POST");
        login.url = server.baseUrl() + "/v1/sessions";
        login.body = "{\"accountId\":\"acc-1\",\"phoneNumber\":\"+15550100\"}";
        login.authenticated = false;
        Map<String, String> tokens = c.eventsManager.eventsService.client
                .sendRequest(new HttpRequest(login)).blockingGet().toMap();
        c.accessTokenManager.persistTokens(tokens.get("accessToken"), tokens.get("refreshToken"));
        // The log is cleared so the counts below cover only the refresh scenario.
        server.clearReceived();
        server.answerNextWith("/versions/", 401, "{}");
        // One 401 leads to exactly one refresh and one retry. The first try carried the stored
        // access token, and the retry gets 200.
        assertEquals("3.4.5", c.portalVersionRepository.getRemotePortalVersionString().blockingGet());
        List<ApiServer.Received> tries = calls("/versions/sdk-ui");
        assertEquals(1, calls("/v1/sessions/refresh").size());
        assertEquals("Bearer " + tokens.get("accessToken"), tries.get(0).headers.get("authorization"));
        assertEquals(2, tries.size());
        assertEquals(200, tries.get(1).status);

        // Both overrides match the version path, so the first try and the retry after a refresh
        // each get 401. The error then surfaces with one more refresh, for two in total.
        server.answerNextWith("/versions/", 401, "{}");
        server.answerNextWith("/versions/sdk", 401, "{}");
        assertEquals(401, statusOf(() -> c.portalVersionRepository.getRemotePortalVersionString().blockingGet()));
        assertEquals(2, calls("/v1/sessions/refresh").size());
    }
}
