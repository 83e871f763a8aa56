/*
 * Checks what the SDK keeps on disk across starts: a first-run move out of a legacy preferences
 * file, a schema 1 to 2 move of tokens out of the JSON configuration file, and the survival of ids
 * and tokens in a new SdkContainer. It also checks environment-specific hosts and sessions. Each
 * test seeds SharedPreferences or files in the Robolectric application before startSdk, then reads
 * everything back through the container's repositories.
 */
package com.brivirex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.impl.SdkContainer;
import com.brivirex.sdk.internal.common.ConfigurationStore;
import com.brivirex.sdk.internal.config.ApiConfig;
import com.brivirex.sdk.repositories.UserIdRepositoryImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends SdkTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preferences file that holds the installation id and the data schema version in these tests.
     */
    private static final String KEY_VALUES = "candlestick.sdk.key-value-repository";
    /**
     * Key under which the access token was stored in plain storage.
     */
    private static final String TOKEN = "com.brivirex.app.tokens.PRODUCTION.access-token";

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String token(SdkContainer c) {
        // Blocks on a session lookup through the access token manager and returns the access
        // token's value; the staging case below expects null here.
        return c.accessTokenManager.fetchSession(null, false).blockingGet().getAccessToken().value;
    }

    @Test
    public void firstRunMovesLegacyPreferencesAndInstallationId() throws Exception {
        String at = issueTokens("acc-l", "+15550100").getString("accessToken");
        // Seeds the legacy preferences with a string, a boolean, an int and the access token.
        prefs("com.brivirex.app.preferences").edit().putString("s", "v").putBoolean("b", true).putInt("i", 3)
                .putString(TOKEN, at).commit();
        prefs(KEY_VALUES).edit().putString("candlestick.sdk.installation-id", "inst-1").commit();
        SdkContainer c = startSdk().sdkContainer;
        // Strings and booleans are copied into jsonStorage, but the int is not. The token is
        // absent from jsonStorage yet readable through the token manager, and the legacy file ends
        // up empty.
        assertEquals("v", c.jsonStorage.get("s"));
        assertEquals(Boolean.TRUE, c.jsonStorage.json.opt("b"));
        assertNull(c.jsonStorage.get("i"));
        assertNull(c.jsonStorage.get(TOKEN));
        assertEquals(at, token(c));
        assertTrue(prefs("com.brivirex.app.preferences").getAll().isEmpty());
        // The installation id moves out of the key-value preferences into the installation id
        // repository.
        assertEquals("inst-1", c.installationIdRepository.installationIdCall.blockingGet());
        assertFalse(prefs(KEY_VALUES).contains("candlestick.sdk.installation-id"));
    }

    @Test
    public void schemaOneMovesTokensToSecureStorage() throws Exception {
        String at = issueTokens("acc-m", "+15550100").getString("accessToken");
        // Schema 1 makes the start run the move to schema 2.
        prefs(KEY_VALUES).edit().putInt("candlestick.sdk.data-schema-version", 1).commit();
        File file = new File(app.getFilesDir(), ConfigurationStore.FILE_NAME);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONObject().put(TOKEN, at).put("com.brivirex.app.tokens.n", 5).put("other", "x")
                .toString().getBytes(StandardCharsets.UTF_8));
        SdkContainer c = startSdk().sdkContainer;
        assertNull(c.jsonStorage.get(TOKEN));
        // The number 5 from the configuration file comes back from jsonStorage as the string "5".
        assertEquals("5", c.jsonStorage.get("com.brivirex.app.tokens.n"));
        assertEquals("x", c.jsonStorage.get("other"));
        assertEquals(at, token(c));
        assertEquals(CandlestickEnvironment.PRODUCTION, c.environmentRepository.getEnvironment());
        // Every preferences file is searched for the token's second dot-separated segment, so the
        // token must not remain in any of them as plain text.
        for (File f : new File(app.getDataDir(), "shared_prefs").listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            assertFalse(f.getName(), text.contains(at.split("\\.")[1]));
        }
        assertEquals(2, c.keyValueInternalRepository.getDataSchemaVersion(-1));
    }

    @Test
    public void userIdAndStoredValuesSurviveANewContainer() throws Exception {
        CandlestickSdkImpl sdk = startSdk();
        UserIdRepositoryImpl ids = sdk.userIdRepository;
        String uid = ids.getUserId();
        // UUID.fromString throws unless the generated user id is a UUID.
        UUID.fromString(uid);
        assertEquals(uid, ids.getUserId());
        // An external id overrides the generated one, and setting it to null brings the generated
        // id back.
        ids.setExternalUserId("ext-7");
        assertEquals("ext-7", ids.getUserId());
        ids.setExternalUserId(null);
        assertEquals(uid, ids.getUserId());
        JSONObject t = issueTokens("acc-s", "+15550100");
        sdk.sdkContainer.accessTokenManager.persistTokens(t.getString("accessToken"), t.getString("refreshToken"));
        String inst = sdk.sdkContainer.installationIdRepository.installationIdCall.blockingGet();

        // A second container over the same application must read back the same user id,
        // installation id and access token.
        SdkContainer again = new SdkContainer(app);
        assertEquals(uid, again.userIdRepository.getUserId());
        assertEquals(inst, again.installationIdRepository.installationIdCall.blockingGet());
        assertEquals(t.getString("accessToken"), token(again));
    }

    @Test
    public void environmentDrivesApiAndPortalHosts() throws Exception {
        CandlestickSdkImpl sdk = startSdk();
        JSONObject t = issueTokens("acc-e", "+15550100");
        sdk.sdkContainer.accessTokenManager.persistTokens(t.getString("accessToken"), t.getString("refreshToken"));
        ApiConfig urls = sdk.getAppConnectManager().sessionFactory.urls;
        // Clearing the base URL property makes ApiConfig return the environment's own hosts
        // instead of the local server; the finally block restores it for the remaining tests.
        System.clearProperty(ApiConfig.BASE_URL_PROPERTY);
        try {
            assertEquals("https://events.vendor.example", urls.getAdjustApi());
            sdk.setEnvironment(CandlestickEnvironment.STAGING);
            assertEquals(CandlestickEnvironment.STAGING, sdk.getEnvironment());
            assertEquals("https://events.stage.vendor.example", urls.getAdjustApi());
            assertEquals("https://experiments.stage.vendor.example", urls.getExperimentsApi());
            assertEquals("portal-sdk.stage.vendor.example", portalUri(sdk).getHost());
            // Staging has no session of its own, and switching back to PRODUCTION returns the
            // earlier token, so sessions are kept per environment.
            assertNull(token(sdk.sdkContainer));
            sdk.setEnvironment(CandlestickEnvironment.DEVELOPMENT);
            assertEquals("https://events.dev.vendor.example", urls.getAdjustApi());
            assertEquals("portal-sdk.dev.vendor.example", portalUri(sdk).getHost());
        } finally {
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, server.baseUrl());
        }
        sdk.setEnvironment(CandlestickEnvironment.PRODUCTION);
        assertEquals(t.getString("accessToken"), token(sdk.sdkContainer));
    }

    /**
     * Data Uri of a portal intent built by the repository, whose host follows the current
     * environment.
     */
    private static Uri portalUri(CandlestickSdkImpl sdk) {
        return sdk.sdkContainer.portalIntentBuilderRepository.builder().build().intent.getData();
    }
}
