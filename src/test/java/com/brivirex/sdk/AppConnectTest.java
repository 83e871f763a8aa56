/*
 * Tests how stored tokens, initialize and the disconnect calls move the app-connect state between
 * NOT_INITIALIZED, CONNECTED and DISCONNECTED. After each step the tests check the stored tokens
 * and whether the server's sessions are still active. Each test calls start first, which builds
 * the SDK and caches its app-connect and token managers. The helpers then persist issued tokens
 * directly and run initialize until the init listener has fired once more. Server failures are set
 * up per path with answerNextWith before the call under test.
 */
package com.brivirex.sdk;

import static com.brivirex.sdk.AppConnectStatus.CONNECTED;
import static com.brivirex.sdk.AppConnectStatus.DISCONNECTED;
import static com.brivirex.sdk.AppConnectStatus.NOT_INITIALIZED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brivirex.sdk.impl.AppConnectManagerImpl;
import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.internal.auth.AccessToken;
import com.brivirex.sdk.internal.core.AccessTokenManagerImpl;
import com.brivirex.sdk.internal.token.TokenState;
import com.brivirex.sdk.internal.util.TokenParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConnectTest extends SdkTestSupport {
    private CandlestickSdkImpl sdk;
    private AppConnectManagerImpl acm;
    private AccessTokenManagerImpl tokens;
    /**
     * Counts init listener calls, so initialize can wait for its own completion.
     */
    private int inits;
    /**
     * Collects whatever the listeners under test report, in order; it is shared by all steps of
     * one test.
     */
    private final List<Object> heard = new ArrayList<>();

    private void start() {
        sdk = startSdk();
        acm = sdk.getAppConnectManager();
        tokens = sdk.sdkContainer.accessTokenManager;
        sdk.setListener(() -> inits++);
        // Runs the tasks already posted to the main looper, so start's work has settled before a
        // test reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void initialize() {
        // Captured before initialize, so the wait ends only after this call's completion and not
        // an earlier one.
        int n = inits + 1;
        sdk.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        awaitMain(() -> inits == n);
    }

    private JSONObject connect(String account) throws Exception {
        // Tokens are stored directly, as a portal sign-in would store them, and initialize must
        // then give CONNECTED.
        JSONObject t = issueTokens(account, "+15550100");
        tokens.persistTokens(t.getString("accessToken"), t.getString("refreshToken"));
        initialize();
        assertEquals(CONNECTED, acm.getState().getStatus());
        return t;
    }

    private static String sid(JSONObject t) throws Exception {
        // Reads the sid claim from the access token, which isSessionActive uses to identify that
        // token's session on the server.
        return TokenParser.toJson(new AccessToken(t.getString("accessToken"))).getString("sid");
    }

    private TokenState stored() {
        return tokens.portalIdentityRepository.getTokens(CandlestickEnvironment.PRODUCTION);
    }

    @Test
    public void initializeConnectsWithStoredTokens() throws Exception {
        start();
        // Status stays NOT_INITIALIZED after start until initialize runs.
        assertEquals(NOT_INITIALIZED, acm.getState().getStatus());
        // Records each status and whether it arrived on the main looper. The single
        // "CONNECTED@true" expected below means exactly one notification, delivered on the main
        // thread.
        acm.setAppConnectListener(m -> heard.add(m.getState().getStatus() + "@" + (Looper.myLooper() == Looper.getMainLooper())));
        JSONObject t = connect("acc-1");
        AppConnectState state = acm.getState();
        assertEquals("acc-1", state.getAccountId());
        assertEquals(t.getString("accessToken"), state.getAccessToken());
        assertEquals("+15550100", state.getPhoneNumber());
        assertEquals(List.of("CONNECTED@true"), heard);
    }

    @Test
    public void expiredAccessTokenIsRefreshedOrDropped() throws Exception {
        start();
        initialize();
        assertEquals(DISCONNECTED, acm.getState().getStatus());
        tokens.addListener(heard::add);
        // A negative TTL issues an access token that has already expired; the TTL is set back
        // before the refresh so the refreshed token is valid.
        server.setAccessTokenTtlSeconds(-60);
        JSONObject t = issueTokens("acc-2", "+15550100");
        server.setAccessTokenTtlSeconds(3600);
        tokens.persistTokens(t.getString("accessToken"), t.getString("refreshToken"));
        // Discards anything persistTokens reported, so only the refresh attempts below are
        // counted.
        heard.clear();
        // With the refresh answering 500, fetchSession fails but keeps the stored refresh token
        // and tells no listener.
        server.answerNextWith("/v1/sessions/refresh", 500, "{}");
        try {
            tokens.fetchSession(null, false).blockingGet();
            fail();
        } catch (RuntimeException expected) {
        }
        assertEquals(t.getString("refreshToken"), stored().refreshToken.value);
        assertTrue(heard.isEmpty());

        // The override applied to one answer only, so this refresh succeeds. The new token must be
        // stored, published and reported exactly once.
        initialize();
        String fresh = acm.getState().getAccessToken();
        assertEquals(CONNECTED, acm.getState().getStatus());
        assertNotEquals(t.getString("accessToken"), fresh);
        assertEquals(1, heard.size());
        assertEquals(fresh, ((AccessToken) heard.get(0)).value);
        assertEquals(fresh, stored().getAccessToken().value);

        server.setAccessTokenTtlSeconds(-60);
        t = issueTokens("acc-2", "+15550100");
        server.setAccessTokenTtlSeconds(3600);
        tokens.persistTokens(t.getString("accessToken"), t.getString("refreshToken"));
        // A 401 on refresh, unlike the 500 above, drops the refresh token and ends DISCONNECTED.
        server.answerNextWith("/v1/sessions/refresh", 401, "{}");
        initialize();
        assertEquals(DISCONNECTED, acm.getState().getStatus());
        assertNull(stored().refreshToken);
    }

    @Test
    public void disconnectAllEndsEverySessionAndClearsData() throws Exception {
        start();
        // A second session for the same account that is never stored locally.
        // disconnectAllSessions must end it too.
        JSONObject other = issueTokens("acc-3", "+15550100");
        JSONObject t = connect("acc-3");
        // An unrelated stored entry, used to check that disconnecting all sessions clears stored
        // data as well.
        sdk.sdkContainer.jsonStorage.putString("k", "v");
        acm.disconnectAllSessions(heard::add);
        awaitMain(() -> !heard.isEmpty());
        assertEquals(List.of(true), heard);
        assertEquals(DISCONNECTED, acm.getState().getStatus());
        assertFalse(server.isSessionActive(sid(t)));
        assertFalse(server.isSessionActive(sid(other)));
        assertNull(stored().getAccessToken().value);
        assertNull(sdk.sdkContainer.jsonStorage.get("k"));

        // sessions ended elsewhere and the access token expired: the refresh is refused, nothing is left to end
        connect("acc-3");
        server.setAccessTokenTtlSeconds(-60);
        t = issueTokens("acc-3", "+15550100");
        server.setAccessTokenTtlSeconds(3600);
        tokens.persistTokens(t.getString("accessToken"), t.getString("refreshToken"));
        server.answerNextWith("/v1/sessions/refresh", 401, "{}");
        // The expired token plus the 401 refresh mean there is no session to end, yet the call
        // still reports true and ends DISCONNECTED.
        acm.disconnectCurrentSession(heard::add);
        awaitMain(() -> heard.size() == 2);
        assertEquals(List.of(true, true), heard);
        assertEquals(DISCONNECTED, acm.getState().getStatus());
    }

    @Test
    public void disconnectCurrentFailsKeepingStateThenEndsOnlyItsSession() throws Exception {
        start();
        JSONObject other = issueTokens("acc-4", "+15550100");
        JSONObject t = connect("acc-4");
        // A 500 on disconnect must report false and leave both the state and the stored access
        // token untouched.
        server.answerNextWith("/v1/sessions/disconnect", 500, "{}");
        acm.disconnectCurrentSession(heard::add);
        awaitMain(() -> !heard.isEmpty());
        assertEquals(List.of(false), heard);
        assertEquals(CONNECTED, acm.getState().getStatus());
        assertEquals(t.getString("accessToken"), stored().getAccessToken().value);

        // The overload without a callback; the wait watches the status instead.
        acm.disconnectCurrentSession();
        awaitMain(() -> acm.getState().getStatus() == DISCONNECTED);
        assertFalse(server.isSessionActive(sid(t)));
        // Only the current session ended; the other session for the same account is still active.
        assertTrue(server.isSessionActive(sid(other)));
        assertNull(stored().refreshToken);

        // After clearReceived, an empty received list shows that disconnecting all while already
        // disconnected sends no request and still reports true.
        server.clearReceived();
        acm.disconnectAllSessions(heard::add);
        awaitMain(() -> heard.size() == 2);
        assertEquals(true, heard.get(1));
        assertEquals(DISCONNECTED, acm.getState().getStatus());
        assertTrue(server.received().isEmpty());
    }
}
