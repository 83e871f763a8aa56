/*
 * Robolectric tests of the portal OTA update job against the stub API server: each run starts
 * PortalOtaUpdateJobService, waits on the main looper until the shadow says the job finished, and
 * reads whether it asked to be rescheduled. The first test follows a downloaded portal into the
 * GREEN slot, then a later SDK start that serves it, a second run that fetches nothing, and a
 * fallback to EMBEDDED once its index.html is gone. The second test checks that failed downloads
 * reschedule without installing anything, and that stopping a job held on a reCAPTCHA challenge
 * neither reschedules nor installs.
 */
package com.brivirex.sdk.portal.otaupdate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import com.brivirex.sdk.SdkTestSupport;
import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.impl.SdkContainer;
import com.brivirex.sdk.internal.utils.StreamUtils;
import com.brivirex.sdk.internal.webview.OtaUpdateHandler;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class PortalOtaUpdateJobTest extends SdkTestSupport {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static ShadowJobService startJob(PortalOtaUpdateJobService job) {
        // onStartJob must return true, meaning the work goes on elsewhere and ends through
        // jobFinished, which the shadow records.
        assertTrue(job.onStartJob(null));
        return shadowOf(job);
    }

    /** Runs the job as JobScheduler does; whether it asked to be rescheduled. */
    private static boolean runJob() {
        ShadowJobService job = startJob(Robolectric.buildService(PortalOtaUpdateJobService.class).create().get());
        awaitMain(job::getIsJobFinished);
        return job.getIsRescheduleNeeded();
    }

    private static long zips() {
        // Counts zip downloads the server has seen, so a test can tell whether a run fetched the
        // portal again.
        return server.received().stream().filter(r -> r.path.endsWith(".zip")).count();
    }

    private static String served(SdkContainer c) throws Exception {
        // Fetches /deals through the same WebView handler the SDK uses, so the body shows which
        // portal is served; the created portal's title reads "Portal <version>".
        WebResourceResponse page = new OtaUpdateHandler(c.context, c.logger, c.portalOtaUpdateService)
                .handleUrl(OtaUpdateHandler.embeddedPortalBaseUri.buildUpon().path("/deals").build(), "t");
        return StreamUtils.readString(page.getData());
    }

    @Test
    public void jobInstallsNewerPortalWhichIsThenServed() throws Exception {
        SdkContainer c = startSdk().sdkContainer;
        PortalOtaUpdateService ota = c.portalOtaUpdateService;
        server.createPortal(tmp.newFolder(), "1.2.0");
        assertFalse(runJob());
        // the running SDK keeps serving what it started with; the next start takes the new one
        assertEquals(PortalVariant.EMBEDDED, ota.getActivePortal());
        assertTrue(new File(ota.getPortalVariantDir(PortalVariant.GREEN), "index.html").exists());
        assertFalse(served(c).contains("Portal 1.2.0"));

        // Dropping the singleton makes the next startSdk build a new SDK, which reads the active
        // portal afresh.
        CandlestickSdkImpl.instance = null;
        c = startSdk().sdkContainer;
        ota = c.portalOtaUpdateService;
        assertEquals(PortalVariant.GREEN, ota.getActivePortal());
        assertTrue(served(c), served(c).contains("Portal 1.2.0"));

        long zips = zips();
        assertFalse(runJob());
        assertTrue(log.toString(), log.toString().contains("Portal OTA update cancelled"));
        // The second run logs the cancel line and requests no zip, so GREEN stays active.
        assertEquals(zips, zips());
        assertEquals(PortalVariant.GREEN, ota.getActivePortal());

        assertTrue(new File(ota.getPortalVariantDir(PortalVariant.GREEN), "index.html").delete());
        CandlestickSdkImpl.instance = null;
        c = startSdk().sdkContainer;
        assertEquals(PortalVariant.EMBEDDED, c.portalOtaUpdateService.getActivePortal());
        assertTrue(served(c).contains("<html"));
        assertFalse(served(c).contains("Portal 1.2.0"));
    }

    @Test
    public void failedDownloadsRescheduleAndStopCancels() throws Exception {
        SdkContainer c = startSdk().sdkContainer;
        PortalOtaUpdateService ota = c.portalOtaUpdateService;
        server.createPortal(tmp.newFolder(), "1.2.0");
        // The stub answers the zip path once with this body, so the job gets a 200 it cannot
        // unpack and must ask to run again; the 500 below covers a server error.
        server.answerNextWith("/vendor-sdk-ui-v1.2.0.zip", 200, "not a zip");
        assertTrue(runJob());
        server.answerNextWith("/vendor-sdk-ui-v1.2.0.zip", 500, "{}");
        assertTrue(runJob());
        assertEquals(PortalVariant.EMBEDDED, ota.getActivePortal());
        // Neither failure leaves a variant directory behind.
        assertArrayEquals(new String[0], ota.portalsDir.list());

        // The stub answers the next API request with a 403 reCAPTCHA challenge and records its id
        // in issuedChallenges.
        server.challengeNext(1);
        PortalOtaUpdateJobService service = Robolectric.buildService(PortalOtaUpdateJobService.class).create().get();
        ShadowJobService job = startJob(service);
        awaitMain(() -> server.issuedChallenges().size() == 1);
        // an id the SDK does not wait on yet is ignored, so finishing it comes after the SDK shows it
        awaitMain(() -> {
            synchronized (c.recaptchaPortalService.pendingChallenges) {
                return c.recaptchaPortalService.pendingChallenges.containsKey(server.issuedChallenges().get(0));
            }
        });
        // Stopping the job while it waits on the challenge must finish it without a reschedule.
        service.onStopJob(null);
        awaitMain(job::getIsJobFinished);
        assertFalse(job.getIsRescheduleNeeded());
        c.recaptchaPortalService.notifyChallengeFinished(server.issuedChallenges().get(0));
        // Waits until a no-op queued on the OTA executor has run, before checking that the
        // finished challenge led to no install.
        ota.executor.submit(() -> { }).get();
        assertEquals(PortalVariant.EMBEDDED, ota.getActivePortal());
        assertArrayEquals(new String[0], ota.portalsDir.list());
    }
}
