package com.brivirex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.internal.tosandpp.TosAndPpDialogFragment;
import com.brivirex.sdk.utils.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import stubs.ApiServer;

/**
 * Runs the SDK as its host does: the API stand-in on this machine, the SDK started by its content
 * provider, and a fresh singleton for every test.
 */
public abstract class SdkTestSupport {
    protected static ApiServer server;
    /** Every line the SDK logged in this test, as "LEVEL tag: message". */
    protected final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Logger.Adapter logAdapter = new Logger.Adapter() {
        @Override public void d(String tag, String message) { log.add("D " + tag + ": " + message); }
        @Override public void i(String tag, String message) { log.add("I " + tag + ": " + message); }
        @Override public void w(String tag, String message, Throwable t) { log.add("W " + tag + ": " + message); }
        @Override public void e(String tag, String message, Throwable t) { log.add("E " + tag + ": " + message); }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer().start();
        System.setProperty("candlestick.sdk.apiBaseUrl", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("candlestick.sdk.apiBaseUrl");
    }

    @Before
    public void addLogAdapter() {
        Logger.addAdapter(logAdapter);
    }

    @After
    public void resetSdk() {
        Logger.removeAdapter(logAdapter);
        CandlestickSdkImpl.instance = null;
    }

    /** Starts the SDK the way the host app's process start does: through its content provider. */
    protected CandlestickSdkImpl startSdk() {
        Robolectric.setupContentProvider(CandlestickSdkInitializer.class);
        return CandlestickSdkImpl.instance;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void awaitMain(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time.");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Agrees in the terms dialog that an SDK screen shows before it loads its portal. */
    protected static void agreeToTos(FragmentActivity screen) {
        awaitMain(() -> screen.getSupportFragmentManager().findFragmentByTag(TosAndPpDialogFragment.TAG) != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(TosAndPpDialogFragment.TAG);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Has the API stand-in open a session, as the portal's sign-in does: {"accessToken","refreshToken"}. */
    protected static JSONObject issueTokens(String accountId, String phoneNumber) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v1/sessions").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("accountId", accountId).put("phoneNumber", phoneNumber).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
