/*
 * Drives CandlestickSdkActivity under Robolectric through showing the portal: the ToS gate, a
 * remote portal URL whose fragment is base64 JSON config, fallback to embedded assets on an HTTP
 * error or timeout, close-button behaviors, overlays, and the XHR bridge served by
 * PortalWebViewClient.shouldInterceptRequest. init starts the SDK with experiments that enable the
 * remote portal and place the close button bottom-left, then waits for initialization to finish.
 * The helpers build the launch intent, wait for a fragment class in the container, read the
 * WebView's last loaded URL, decode its config, and fake requests through a dynamic proxy. Bridge
 * calls run off the main thread because the handler can hold the caller until main-thread work or
 * an overlay finishes.
 */
package com.brivirex.sdk.portal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivirex.sdk.AppConnectStatus;
import com.brivirex.sdk.R;
import com.brivirex.sdk.SdkTestSupport;
import com.brivirex.sdk.activities.CandlestickSdkActivity;
import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.impl.SdkContainer;
import com.brivirex.sdk.internal.tosandpp.TosAndPpDialogFragment;
import com.brivirex.sdk.internal.webview.PortalWebViewClient;
import com.brivirex.sdk.utils.DimensionUtils;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PortalScreenTest extends SdkTestSupport {
    /**
     * REMOTE is the remote portal base. EMBEDDED is the host under which the SDK serves its
     * bundled assets itself.
     */
    static final String REMOTE = "https://portal-sdk.vendor.example/", EMBEDDED = "http://portal-sdk-7f85be385dc1.embedded.vendor.example/";
    CandlestickSdkImpl sdk;
    /**
     * Status code of the last answer() call, which tests read after xhr.
     */
    int status;

    SdkContainer init() {
        server.setExperiment("remote_portal", "enabled");
        server.setExperiment("close_button", "bottom-left");
        sdk = startSdk();
        AtomicBoolean done = new AtomicBoolean();
        // The listener flips done when initialization finishes, and awaitMain idles the main
        // looper until then, so each test starts with an initialized SDK.
        sdk.setListener(() -> done.set(true));
        sdk.initialize(Robolectric.buildActivity(Activity.class).setup().get(), "user-1");
        awaitMain(done::get);
        return sdk.sdkContainer;
    }

    /**
     * issueTokens creates a session on the stub server for the account and returns its JSON; the
     * array is [access token, refresh token].
     */
    static String[] tokens(String account) throws Exception {
        JSONObject json = issueTokens(account, "+15550100");
        return new String[]{json.getString("accessToken"), json.getString("refreshToken")};
    }

    /**
     * Only builds the controller, so callers can register fragment callbacks on ctl.get() before
     * setup() runs the lifecycle. path, type and query may be null.
     */
    static ActivityController<CandlestickSdkActivity> controller(String command, PortalIntent.PortalType type, String path, String query) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CandlestickSdkActivity.class)
                .putExtra(CandlestickSdkActivity.EXTRA_COMMAND, command).putExtra(CandlestickSdkActivity.EXTRA_PORTAL_TYPE, type)
                .putExtra(CandlestickSdkActivity.EXTRA_PATH, path).putExtra(CandlestickSdkActivity.EXTRA_QUERY, query);
        return Robolectric.buildActivity(CandlestickSdkActivity.class, i);
    }

    static PortalFragment portal(CandlestickSdkActivity a, Class<? extends PortalFragment> type) {
        // Fragment transactions run asynchronously on the main looper, so this polls until the
        // container holds the class. isInstance also accepts subclasses.
        awaitMain(() -> type.isInstance(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)));
        return (PortalFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static String url(PortalFragment f) {
        return shadowOf(f.webView).getLastLoadedUrl();
    }

    static JSONObject hash(String url) throws Exception {
        // The URL fragment is URL-safe base64 of UTF-8 JSON; this decodes it back into the config
        // object.
        return new JSONObject(new String(Base64.decode(Uri.parse(url).getFragment(), Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    static PortalWebViewClient client(PortalFragment f) {
        return (PortalWebViewClient) shadowOf(f.webView).getWebViewClient();
    }

    static WebResourceRequest req(String url) {
        // Only getUrl, getMethod and getRequestHeaders get real answers. Every other method gets a
        // Boolean that is true only for isForMainFrame, so each request looks like a main-frame
        // GET with no headers.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "getMethod" -> "GET";
                    case "getRequestHeaders" -> new HashMap<String, String>();
                    default -> m.getName().equals("isForMainFrame");
                });
    }

    static String read(InputStream in) throws Exception {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sends an XHR of the portal through its web client on a WebView thread. */
    static FutureTask<WebResourceResponse> send(PortalFragment f, String path, String... kv) {
        // kv holds alternating keys and values; for example, ("seconds", "3") appends ?seconds=3
        // to the XHR base URL.
        Uri.Builder b = Uri.parse(XhrUrls.baseUrl + path).buildUpon();
        for (int i = 0; i < kv.length; i += 2) {
            b.appendQueryParameter(kv[i], kv[i + 1]);
        }
        PortalWebViewClient c = client(f);
        // The handler runs on a new thread, as WebView would call it, which leaves the main looper
        // free to run the work the handler posts.
        FutureTask<WebResourceResponse> task = new FutureTask<>(() -> c.shouldInterceptRequest(f.webView, req(b.toString())));
        new Thread(task).start();
        return task;
    }

    JSONObject answer(FutureTask<WebResourceResponse> task) throws Exception {
        // Idling after the task finishes lets main-thread effects posted alongside the answer run
        // before the test asserts on them.
        awaitMain(task::isDone);
        shadowOf(Looper.getMainLooper()).idle();
        status = task.get().getStatusCode();
        return new JSONObject(read(task.get().getData()));
    }

    JSONObject xhr(PortalFragment f, String path, String... kv) throws Exception {
        return answer(send(f, path, kv));
    }

    static void idleFor(long seconds) {
        // Advances the main looper's fake clock, firing delayed tasks such as load timeouts and
        // countdowns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void notConnectedVerifiesThenLoadsAuthPortalAndFallsBackToEmbeddedAssets() throws Exception {
        init();
        ActivityController<CandlestickSdkActivity> ctl = controller(CandlestickSdkActivity.COMMAND_SHOW_PORTAL,
                PortalIntent.PortalType.SIGN_UP_FLOW, "earnings/sign-up", null);
        // The query "a%26b" stays encoded in both the remote and the embedded URLs checked below.
        ctl.getIntent().putExtra(CandlestickSdkActivity.EXTRA_REMOTE_LOCATION_URI, Uri.parse(REMOTE + "earnings/sign-up?ref=a%26b"));
        List<String> shown = new ArrayList<>();
        // Registered before setup so the first fragments are recorded; true also reports child
        // fragments.
        ctl.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override public void onFragmentStarted(FragmentManager fm, Fragment f) { shown.add(f.getClass().getSimpleName()); }
        }, true);
        CandlestickSdkActivity a = ctl.setup().get();
        // The portal load waits for ToS agreement, so the test agrees before waiting for the
        // portal.
        agreeToTos(a);
        PortalFragment f = portal(a, FlowPortalFragment.class);
        awaitMain(() -> a.getSupportFragmentManager().findFragmentByTag(
                "com.brivirex.sdk.activities.CandlestickSdkActivity.PROGRESS_DIALOG_FRAGMENT_TAG") == null);
        // The expected order is the ToS dialog, then the progress dialog, then the portal; the
        // wait above ensures the progress dialog is gone first.
        assertEquals(List.of("TosAndPpDialogFragment", "ProgressDialogFragment", "FlowPortalFragment"), shown);

        String remote = url(f);
        assertTrue(remote, remote.startsWith(REMOTE + "earnings/sign-up?ref=a%26b#"));
        JSONObject config = hash(remote);
        // When not connected, the config carries the user id passed to initialize in its
        // verification payload and has no jwt.
        assertEquals("user-1", config.getJSONObject("appVerificationPayload").getString("X-User-Id"));
        assertFalse(config.has("jwt"));

        // A 503 on the main page switches the WebView to the embedded host, keeping the path and
        // query, with isEmbedded set in the config.
        client(f).onReceivedHttpError(f.webView, req(remote), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        String embedded = url(f);
        assertTrue(embedded, embedded.startsWith(EMBEDDED + "earnings/sign-up?ref=a%26b#"));
        assertTrue(hash(embedded).getBoolean("isEmbedded"));

        // Requests to the embedded host are served from app assets: a route path returns
        // public/index.html as text/html, package.json gets application/json, and an absent file
        // such as app.js gets 404.
        WebResourceResponse page = client(f).shouldInterceptRequest(f.webView, req(embedded));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals(read(a.getAssets().open("public/index.html")), read(page.getData()));
        assertEquals("application/json", client(f).shouldInterceptRequest(f.webView, req(EMBEDDED + "package.json")).getMimeType());
        assertEquals(404, client(f).shouldInterceptRequest(f.webView, req(EMBEDDED + "app.js")).getStatusCode());

        // The WebView stays hidden until onPageFinished for the loaded URL.
        assertNotEquals(View.VISIBLE, f.webView.getVisibility());
        client(f).onPageFinished(f.webView, embedded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, f.webView.getVisibility());
    }

    @Test
    public void connectedLoadsPortalWithJwtTimesOutToEmbeddedAndRunsCloseActions() throws Exception {
        SdkContainer c = init();
        String[] t = tokens("acc-1");
        // Marks the app connected with the stored tokens before the activity starts.
        c.appConnectManager.onAppConnected(c.accessTokenManager.persistTokens(t[0], t[1]));
        CandlestickSdkActivity a = controller(CandlestickSdkActivity.COMMAND_SHOW_ROUTE, null, "earnings/home", "tab=1").setup().get();
        agreeToTos(a);
        PortalFragment f = portal(a, PortalFragment.class);
        // portal() also accepts subclasses, so this exact-class check confirms the plain
        // PortalFragment for this connected route.
        assertEquals(PortalFragment.class, f.getClass());
        assertTrue(url(f), url(f).startsWith(REMOTE + "earnings/home?tab=1#"));
        assertEquals(t[0], hash(url(f)).getString("jwt"));

        // The "bottom-left" experiment constrains the button to the bottom and left of the portal
        // layout, 32dp wide.
        ConstraintLayout.LayoutParams p = (ConstraintLayout.LayoutParams) f.closeButton.getLayoutParams();
        assertEquals(R.id.portalConstraintLayout, p.bottomToBottom);
        assertEquals(R.id.portalConstraintLayout, p.leftToLeft);
        assertEquals(DimensionUtils.dpToPx(a.getResources(), 32f), p.width);

        // With no page-finished event within 10 seconds of fake time, the portal falls back to the
        // embedded host.
        idleFor(10);
        assertTrue(url(f), url(f).startsWith(EMBEDDED + "earnings/home?tab=1#"));

        // Maps each page path to a close action: on /earnings/home, closing redirects to
        // /earnings/offers; on offers, it dispatches an event with the payload. A JSON array is
        // rejected with 400.
        String behavior = "{\"/earnings/home\":{\"type\":\"redirect\",\"to\":\"/earnings/offers\"},"
                + "\"/earnings/offers\":{\"type\":\"dispatchEvent\",\"payload\":{\"step\":2}}}";
        xhr(f, XhrUrls.SET_CLOSE_BUTTON_BEHAVIOR_PATH, "behavior", behavior);
        assertEquals(200, status);
        xhr(f, XhrUrls.SET_CLOSE_BUTTON_BEHAVIOR_PATH, "behavior", "[1]");
        assertEquals(400, status);

        // The first click redirects and keeps the jwt, the second dispatches candlestick.onClose
        // with the payload as detail, and only the third click finishes the activity.
        f.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String redirected = url(f);
        assertTrue(redirected, redirected.startsWith(EMBEDDED + "earnings/offers#"));
        assertEquals(t[0], hash(redirected).getString("jwt"));
        f.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("document.dispatchEvent(new CustomEvent(\"candlestick.onClose\", { detail: {\"step\":2} } ))",
                shadowOf(f.webView).getLastEvaluatedJavascript());
        assertFalse(a.isFinishing());
        f.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void bridgeActionsDoTheirWork() throws Exception {
        SdkContainer c = init();
        CandlestickSdkActivity a = controller(CandlestickSdkActivity.COMMAND_SHOW_ROUTE, null, "earnings", null).setup().get();
        agreeToTos(a);
        PortalFragment f = portal(a, FlowPortalFragment.class);

        String[] t = tokens("acc-2");
        // An access token that is not a JWT gets 400. A valid pair returns CONNECTED and updates
        // the manager with the token's account.
        xhr(f, XhrUrls.PERSIST_AUTH_TOKENS_PATH, "accessToken", "not-a-jwt");
        assertEquals(400, status);
        assertEquals("CONNECTED", xhr(f, XhrUrls.PERSIST_AUTH_TOKENS_PATH, "accessToken", t[0], "refreshToken", t[1]).getString("status"));
        assertEquals(AppConnectStatus.CONNECTED, sdk.getAppConnectManager().getState().getStatus());
        assertEquals("acc-2", sdk.getAppConnectManager().getState().getAccountId());

        // The refresh endpoint calls the server's refresh, stores the new jwt, and pushes it to
        // the page as a candlestick.onJwtRefresh event.
        String jwt = xhr(f, XhrUrls.REFRESH_ACCESS_TOKEN_PATH).getString("jwt");
        assertTrue(server.received().stream().anyMatch(r -> r.path.equals("/v1/sessions/refresh") && r.status == 200));
        assertEquals(jwt, c.appConnectManager.getState().getAccessToken());
        assertTrue(shadowOf(f.webView).getLastEvaluatedJavascript().contains("candlestick.onJwtRefresh\", { detail: {\"jwt\":\"" + jwt));

        assertTrue(xhr(f, XhrUrls.REQUEST_IDFA_OR_OPEN_SETTINGS_PATH).has("idfa"));
        // The native side performs the HTTP request and wraps the status and the raw body string
        // in its answer, so a 404 appears in the status field.
        JSONObject made = xhr(f, XhrUrls.PERFORM_URL_REQUEST_PATH, "url", server.baseUrl() + "/v1/sessions", "method", "post",
                "headers", "{\"Content-Type\":\"application/json\"}", "body", "{\"accountId\":\"acc-3\",\"phoneNumber\":\"+1\"}");
        assertEquals(200, made.getInt("status"));
        assertTrue(new JSONObject(made.getString("body")).has("accessToken"));
        assertEquals(404, xhr(f, XhrUrls.PERFORM_URL_REQUEST_PATH, "url", server.baseUrl() + "/nowhere").getInt("status"));

        // Secrets stored by one call are returned by a later call made without parameters.
        xhr(f, XhrUrls.FLOW_SECRETS_PATH, "secrets", "{\"otp\":\"42\"}");
        assertEquals("42", xhr(f, XhrUrls.FLOW_SECRETS_PATH).getJSONObject("secrets").getString("otp"));

        // A javascript: URL is rejected with 400. An https URL starts an ACTION_VIEW intent for
        // it.
        xhr(f, XhrUrls.OPEN_URL_PATH, "url", "javascript:alert(1)");
        assertEquals(400, status);
        xhr(f, XhrUrls.OPEN_URL_PATH, "url", "https://example.org/terms");
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("https://example.org/terms"), tab.getData());

        // A countdown shows the timer and hides the close button, and they swap after 3 seconds of
        // fake time. -1 hides the button entirely, a non-number gets 400, and an unknown path gets
        // 404.
        xhr(f, XhrUrls.RESET_CLOSE_BUTTON_COUNTDOWN_PATH, "seconds", "3");
        assertTrue(f.closeButton.showTimer && !f.closeButton.showCloseButton);
        assertEquals(3, f.closeButton.countdownSeconds);
        idleFor(3);
        assertTrue(f.closeButton.showCloseButton && !f.closeButton.showTimer);
        xhr(f, XhrUrls.RESET_CLOSE_BUTTON_COUNTDOWN_PATH, "seconds", "-1");
        assertEquals(View.GONE, f.closeButton.getVisibility());
        xhr(f, XhrUrls.RESET_CLOSE_BUTTON_COUNTDOWN_PATH, "seconds", "soon");
        assertEquals(400, status);
        xhr(f, "/unknown");
        assertEquals(404, status);

        xhr(f, XhrUrls.CLOSE_PORTAL_PATH);
        assertTrue(a.isFinishing());
    }

    @Test
    public void overlaysShowOverThePortalAndCompleteWhenClosed() throws Exception {
        init();
        CandlestickSdkActivity a = controller(CandlestickSdkActivity.COMMAND_SHOW_ROUTE, null, "earnings", null).setup().get();
        agreeToTos(a);
        PortalFragment base = portal(a, FlowPortalFragment.class);
        // Each row is a bridge path followed by key/value pairs; length 3 marks the recaptcha row,
        // with one pair.
        String[][] calls = {{XhrUrls.SHOW_RECAPTCHA_PATH, "challengeId", "ch-1"},
                {XhrUrls.SHOW_FIREBASE_PHONE_AUTH_PATH, "authNonceHash", "nh-1", "phoneNumber", "+15550100"}};
        for (String[] call : calls) {
            // The request stays pending while the overlay sits on the back stack, and the
            // overlay's config carries the passed id.
            FutureTask<WebResourceResponse> pending = send(base, call[0], Arrays.copyOfRange(call, 1, call.length));
            PortalFragment overlay = portal(a, call.length == 3 ? RecaptchaPortalFragment.class : FirebasePhoneAuthPortalFragment.class);
            assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
            JSONObject config = hash(url(overlay));
            assertEquals(call[2], config.getString(call.length == 3 ? "reCaptchaChallengeId" : "firebaseAuthNonceHash"));
            assertFalse(pending.isDone());

            // Navigating to the overlay's closePortal URL is intercepted. It pops only the
            // overlay, answers the pending request with 200, and leaves the same base fragment and
            // activity running.
            assertTrue(client(overlay).shouldOverrideUrlLoading(overlay.webView, config.getJSONObject("nativeUrls").getString("closePortal")));
            answer(pending);
            assertEquals(200, status);
            assertSame(base, portal(a, FlowPortalFragment.class));
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void tosDialogOpensBeforeThePortalAndAgreeingResumesTheLoad() {
        init();
        CandlestickSdkActivity a = controller(CandlestickSdkActivity.COMMAND_SHOW_ROUTE, null, "earnings", null).setup().get();
        AtomicBoolean resumed = new AtomicBoolean();
        // This completes only on agreement, so resumed shows whether the portal load was released.
        a.viewModel.tosAgreementState.subscribe(() -> resumed.set(true), e -> { });
        // Even after 5 seconds no portal is in the container; only the ToS dialog, which cannot be
        // cancelled, is showing.
        idleFor(5);
        assertNull(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        TosAndPpDialogFragment dialog = (TosAndPpDialogFragment) a.getSupportFragmentManager().findFragmentByTag(TosAndPpDialogFragment.TAG);
        assertFalse(dialog.isCancelable());
        AlertDialog alert = (AlertDialog) dialog.getDialog();

        // The neutral button opens the terms page but neither agrees nor closes the dialog.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(Uri.parse("https://portal-sdk.vendor.example/terms-of-service"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isShowing());
        assertFalse(resumed.get());

        // Agreeing completes the state, removes the dialog, and lets the portal fragment load.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(resumed.get());
        assertNull(a.getSupportFragmentManager().findFragmentByTag(TosAndPpDialogFragment.TAG));
        portal(a, FlowPortalFragment.class);
    }

    @Test
    public void closeButtonTappedBeforeAnyPageLoadsDoesNotCrash() {
        init();
        ActivityController<CandlestickSdkActivity> ctl = controller(CandlestickSdkActivity.COMMAND_SHOW_ROUTE, null, "earnings", null);
        // Clicks close as soon as a portal view exists, before any URL is loaded. The test passes
        // if nothing throws and the remote URL still loads afterwards.
        ctl.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof PortalFragment p) {
                    assertNull(p.webView.getUrl());
                    p.closeButton.performClick();
                }
            }
        }, true);
        CandlestickSdkActivity a = ctl.setup().get();
        agreeToTos(a);
        assertTrue(url(portal(a, FlowPortalFragment.class)).startsWith(REMOTE + "earnings#"));
    }
}
