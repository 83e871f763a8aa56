/*
 * Downloads newer portal web bundles and switches between them using two on-disk slots, BLUE and
 * GREEN, besides the EMBEDDED portal in the app's assets. downloadLatestVersionIfRequired keeps at
 * most one DownloadTask in currentDownload and runs it on a single-thread executor. runDownload
 * blocks in fetchLatestVersion until the version lookup and downloadPortal finish, then completes,
 * fails or cancels the task's subject. downloadPortal fetches a ZIP, extracts it and moves it into
 * the inactive slot, which only becomes active when activateNextPortalVariantIfExists runs in the
 * constructor. downloadLock guards currentDownload, and variantLock guards choosing and switching
 * slots.
 */
package com.brivirex.sdk.portal.otaupdate;

import android.content.res.AssetManager;
import android.os.Build;

import androidx.core.os.CancellationSignal;
import androidx.core.os.OperationCanceledException;

import com.brivirex.sdk.internal.async.CallCallback;
import com.brivirex.sdk.internal.reactive.CompletionCallback;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.result.ApiResult;
import com.brivirex.sdk.internal.app.SdkAppContext;
import com.brivirex.sdk.internal.config.ApiConfig;
import com.brivirex.sdk.internal.utils.FileCleaner;
import com.brivirex.sdk.internal.utils.StreamUtils;
import com.brivirex.sdk.internal.utils.ZipExtractor;
import com.brivirex.sdk.internal.installer.PortalOtaInstaller;
import com.brivirex.sdk.internal.completable.CompletableEmpty;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.internal.downloader.PortalOtaDownloader;
import com.brivirex.sdk.internal.completion.AuthCompletion;
import com.brivirex.sdk.repositories.PortalVersionRepository;
import com.brivirex.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalOtaUpdateService {

    /**
     * Parent of the BLUE and GREEN slot directories and of the temporary ZIP and extraction
     * folders.
     */
    public final File portalsDir;

    public final Logger logger;
    /**
     * Supplies trashDir and deletes the slot directories that are discarded.
     */
    public final PortalOtaInstaller cleaner;
    public final AssetManager assets;
    public final PortalVersionRepository versionRepository;
    public final PortalVariantRepository variantRepository;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Object variantLock = new Object();
    public final Object downloadLock = new Object();

    /**
     * The download in progress, or null; it is read and written only under downloadLock.
     */
    public DownloadTask currentDownload;

    public PortalOtaUpdateService(SdkAppContext context,
                                  Logger logger,
                                  PortalOtaInstaller cleaner,
                                  PortalOtaDownloader downloader,
                                  PortalVersionRepository versionRepository,
                                  PortalVariantRepository variantRepository) {
        this.logger = logger;
        this.cleaner = cleaner;
        this.assets = context.getAssets();
        this.versionRepository = versionRepository;
        this.variantRepository = variantRepository;
        // Slots live in a "portals" folder under the downloader's root directory; it is created
        // here if absent, and a failed mkdirs stops construction.
        portalsDir = new File(downloader.getRootDir(), "portals");

        if (!portalsDir.exists() && !portalsDir.mkdirs()) {
            throw new IllegalStateException(String.format("Failed to create portals storage dir at %s.",
                    portalsDir.getAbsolutePath()));
        }

        // a portal downloaded in an earlier run takes over now, before anything serves it
        activateNextPortalVariantIfExists();
        // Runs after activation, so a newly activated slot that lacks index.html falls back to
        // EMBEDDED.
        verifyActivePortal();
    }

    /**
     * When a download is running, its subject is returned, so concurrent callers share one result
     * and their force flag is ignored. Otherwise a new task is stored under downloadLock before it
     * is submitted, so a caller arriving meanwhile sees it.
     */
    public PortalResult downloadLatestVersionIfRequired(final boolean force) {
        final DownloadTask download;
        synchronized (downloadLock) {
            if (currentDownload != null) {
                return currentDownload.getSubject();
            } else {
                download = new DownloadTask(new CancellationSignal(), AuthCompletion.create());
                currentDownload = download;
            }
        }
        executor.submit(() ->
                runDownload(download, force));
        return download.getSubject();
    }

    /**
     * Promotes a slot that an earlier download filled. The pending slot is the one that is not
     * active, and GREEN when EMBEDDED is active. Example: with BLUE active and a portal-green
     * directory present, GREEN becomes active, and portal-blue is renamed into the trash and
     * deleted.
     */
    public void activateNextPortalVariantIfExists() {
        synchronized (variantLock) {
            PortalVariant activePortal = getActivePortal();
            PortalVariant pendingVariant;

            if (activePortal == PortalVariant.EMBEDDED) {
                pendingVariant = PortalVariant.GREEN;
            } else {
                if (activePortal == PortalVariant.BLUE) {
                    pendingVariant = PortalVariant.GREEN;
                } else {
                    pendingVariant = PortalVariant.BLUE;
                }
            }

            File pendingVariantDir = getPortalVariantDir(pendingVariant);
            // An absent pending directory leaves the active slot unchanged.
            if (!pendingVariantDir.exists()) {
                return;
            }
            variantRepository.setActivePortal(pendingVariant);
            File oldVariantDir = getPortalVariantDir(activePortal);
            // oldVariantDir is null when EMBEDDED was active, since that portal has no directory
            // to discard.
            if (oldVariantDir != null && oldVariantDir.exists()) {
                // move the old portal aside before handing it over for deletion
                File discarded = new File(cleaner.trashDir, UUID.randomUUID().toString());
                if (oldVariantDir.renameTo(discarded)) {
                    cleaner.delete(discarded);
                }
            }
        }
    }

    /**
     * Maps a slot to its directory under portalsDir, named by the variant's value such as
     * portal-blue. EMBEDDED is served from assets, so it has no directory and yields null.
     */
    public File getPortalVariantDir(PortalVariant variant) {
        switch (variant) {
            case EMBEDDED:
                return null;
            case BLUE:
            case GREEN:
                return new File(portalsDir, variant.getValue());
            default:
                throw new IllegalStateException(String.format("Wrong variant %s.", variant.getValue()));
        }
    }

    public PortalVariant getActivePortal() {
        return variantRepository.getActivePortal();
    }

    /**
     * Cancels the running task and clears currentDownload at once, so the next download request
     * starts a new task while the old one is still winding down.
     */
    public void cancelDownloading() {
        synchronized (downloadLock) {
            if (currentDownload != null) {
                currentDownload.cancel();
                currentDownload = null;
            }
        }
    }

    /**
     * Verifies if active portal has an 'index.html' file.
     */
    public final void verifyActivePortal() {
        PortalVariant activePortal = getActivePortal();
        if (activePortal == PortalVariant.EMBEDDED) {
            return;
        }

        File dir = getPortalVariantDir(activePortal);
        File index = new File(dir, "index.html");
        if (index.exists()) {
            return;
        }

        logger.w("PortalOtaUpdateService", String.format("Missing '%s'. Switching back to embedded portal.", index.getAbsolutePath()));
        // Only the stored choice changes; the slot's files stay on disk.
        variantRepository.setActivePortal(PortalVariant.EMBEDDED);
    }

    /**
     * Runs on the executor thread. Cancellation shows up either as a set signal after a normal
     * return or as OperationCanceledException from throwIfCanceled; both cancel the task, and any
     * other throwable fails it.
     */
    private void runDownload(DownloadTask download, final boolean force) {
        CancellationSignal signal = download.signal;
        try {
            fetchLatestVersion(force, signal);
            if (signal.isCanceled()) {
                download.cancel();
            } else {
                download.succeed();
            }
        } catch (OperationCanceledException e) {
            download.cancel();
        } catch (Throwable e) {
            download.fail(e);
        } finally {
            synchronized (downloadLock) {
                // a newer download may have taken the place of this cancelled one
                if (currentDownload == download) {
                    currentDownload = null;
                }
            }
        }
    }

    /**
     * Turns the asynchronous chain into a blocking call. It subscribes, waits on a one-count latch
     * that either callback releases, and then rethrows the stored error, so runDownload sees the
     * outcome as an exception. The remote version string is looked up on the io scheduler and
     * passed to downloadPortal.
     */
    public final void fetchLatestVersion(final boolean force, final CancellationSignal signal) {
        // Throws OperationCanceledException when the task was cancelled before any network work.
        signal.throwIfCanceled();
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand the error back to the waiting
        // thread.
        final Throwable[] failure = new Throwable[1];
        versionRepository.getRemotePortalVersionString().subscribeOn(Schedulers.io())
                .flatMapCompletable(s -> downloadPortal(force, signal, s))
                .subscribe(new CallCallback() {
                    @Override
                    public final void onComplete() {
                        logger.d("PortalOtaUpdateService", "Portal downloaded and extracted.");
                        done.countDown();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        if (e instanceof CancellationException) {
                            logger.i("PortalOtaUpdateService", String.format("Portal OTA update cancelled. %s", e.getMessage()));
                        } else {
                            logger.w("PortalOtaUpdateService", "Unexpected portal OTA update exception.", e);
                        }
                        failure[0] = e;
                        done.countDown();
                    }

                    @Override
                    public final void onSubscribe(ApiResult result) {
                        // ignore
                    }
                });
        // Waits for the outcome, so the download task ends as the update did.
        try {
            done.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupted wait into a cancellation.
            Thread.currentThread().interrupt();
            throw new CancellationException("Interrupted while waiting for the portal update.");
        }
        // RuntimeExceptions pass through unchanged, so CancellationException and
        // OperationCanceledException stay recognisable to runDownload and the job service; any
        // other throwable is wrapped.
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        } else if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /**
     * Checks the remote version, downloads the ZIP under a size limit, extracts it to a temporary
     * folder, checks the version in its package.json, and moves the folder into the inactive slot.
     * The finally blocks clean the ZIP and the temporary folder on every path.
     */
    private CompletionCallback downloadPortal(boolean force, CancellationSignal signal, String version) throws Exception {
        PortalVersion remoteVersion = new PortalVersion(version);
        PortalVersion localVersion = readLocalVersion();
        // compareTo below 1 means the remote version is not newer. For example, remote 2.1.0
        // against local 2.1.0 gives 0 and stops here unless force is set.
        if (!force && remoteVersion.compareTo(localVersion) < 1) {
            throw new CancellationException("New portal version from API is less then local version.");
        }

        // The version string goes into the file name as given, so "2.1.0" yields
        // vendor-sdk-ui-v2.1.0.zip under the artifacts base URL.
        String downloadUrl = String.format(
                "%s/vendor-sdk-ui-v%s.zip",
                ApiConfig.getPortalArtifactsUrl(),
                version
        );

        URL url = new URL(downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDefaultUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setDoInput(true);

        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new RuntimeException(String.format(Locale.ROOT, "ZIP file HTTP response code is %d.", responseCode));
        }

        long contentLength;
        // getContentLengthLong exists only from API 24. The int variant returns -1 for lengths
        // beyond the int range as well as for unknown ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentLength = connection.getContentLengthLong();
        } else {
            contentLength = connection.getContentLength();
        }

        // A response with no declared length is refused, because the size limit below could not be
        // checked.
        if (contentLength == -1) {
            throw new RuntimeException("Content length is unknown.");
        }

        long megabytes = 10;
        // 10 * 1024 * 1024 = 10,485,760 bytes; a larger declared length is refused before anything
        // is written.
        long bytes = megabytes * 1024 * 1024;
        if (contentLength > bytes) {
            throw new RuntimeException(String.format(Locale.ROOT, "Content length is too big. %d", contentLength));
        }

        File zip = new File(portalsDir, "vendor-sdk-ui.zip");
        // A ZIP left over from an earlier attempt is removed first; if it cannot be deleted, the
        // update aborts.
        if (zip.exists()) {
            if (!zip.delete()) {
                throw new RuntimeException(String.format("Failed to delete existing ZIP file at %s.", zip.getAbsolutePath()));
            }
        }

        try {
            try (InputStream stream = connection.getInputStream()) {
                StreamUtils.copyTo(stream, zip, signal);
            }

            // A random name keeps each extraction apart from the slot directories and from earlier
            // attempts.
            File tmp = new File(portalsDir, String.format("portal-tmp-%s", UUID.randomUUID().toString()));
            try (FileInputStream stream = new FileInputStream(zip)) {
                if (!ZipExtractor.extract(stream, tmp, signal)) {
                    throw new RuntimeException(String.format("Failed to extract %s to %s.", zip.getAbsolutePath(), tmp.getAbsolutePath()));
                }

                // The version inside the extracted bundle is checked again below, inside
                // variantLock, against the slot that is active at that moment.
                File packageJson = new File(tmp, "package.json");
                PortalVersion packageVersion;
                try (InputStream src = new FileInputStream(packageJson)) {
                    String json = StreamUtils.readString(src);
                    String versionName = new JSONObject(json).getString("version");
                    packageVersion = new PortalVersion(versionName);
                }

                // Holding variantLock stops activateNextPortalVariantIfExists from switching slots
                // between choosing the pending slot and renaming into it.
                synchronized (variantLock) {
                    if (!force && packageVersion.compareTo(readLocalVersion()) < 1) {
                        throw new CancellationException("New portal version from package is less then local version.");
                    }

                    PortalVariant activeVariant = getActivePortal();
                    PortalVariant pendingVariant;
                    if (activeVariant == PortalVariant.EMBEDDED) {
                        pendingVariant = PortalVariant.GREEN;
                    } else {
                        if (activeVariant == PortalVariant.BLUE) {
                            pendingVariant = PortalVariant.GREEN;
                        } else {
                            pendingVariant = PortalVariant.BLUE;
                        }
                    }

                    // The pending slot is chosen the same way as in
                    // activateNextPortalVariantIfExists, so the next activation picks up this
                    // directory. Any older content there is cleaned before the rename.
                    File pendingVariantDir = getPortalVariantDir(pendingVariant);
                    FileCleaner.clean(pendingVariantDir);
                    if (!tmp.renameTo(pendingVariantDir)) {
                        throw new RuntimeException(String.format("Failed to rename %s to %s.", tmp.getAbsolutePath(), pendingVariantDir.getAbsolutePath()));
                    }
                }
            } finally {
                FileCleaner.clean(tmp);
            }
        } finally {
            FileCleaner.clean(zip);
        }
        return CompletableEmpty.INSTANCE;
    }

    /**
     * Reads the "version" field of the active portal's package.json: public/package.json in the
     * assets for EMBEDDED, or the file in the slot directory for BLUE and GREEN. A missing file or
     * field throws IOException or JSONException.
     */
    public final PortalVersion readLocalVersion() throws IOException, JSONException {
        PortalVersion oldVersion;
        String path;
        PortalVariant activePortal = getActivePortal();
        InputStream stream;
        switch (activePortal) {
            case EMBEDDED:
                path = String.format("public/%s", "package.json");
                stream = assets.open(path);
                break;
            case BLUE:
            case GREEN:
                File dir = getPortalVariantDir(activePortal);
                File packageJson = new File(dir, "package.json");
                stream = new FileInputStream(packageJson);
                break;
            default:
                throw new IllegalStateException(String.format("Wrong active portal: %s.", activePortal.getValue()));
        }

        // try-with-resources closes whichever of the two streams was opened above.
        try (InputStream input = stream) {
            String json = StreamUtils.readString(input);
            String version = new JSONObject(json).getString("version");
            oldVersion = new PortalVersion(version);
        }
        return oldVersion;
    }

    /**
     * Pairs one download's cancellation signal with the subject that callers subscribe to. Its
     * methods are synchronized, so cancel, fail and succeed called from different threads do not
     * interleave.
     */
    public static final class DownloadTask {

        public final CancellationSignal signal;
        public final AuthCompletion subject;

        public DownloadTask(CancellationSignal signal, AuthCompletion subject) {
            this.signal = signal;
            this.subject = subject;
        }

        public final synchronized AuthCompletion getSubject() {
            return subject;
        }

        public final synchronized void cancel() {
            if (!signal.isCanceled()) {
                signal.cancel();
            }
            // Subscribers see a cancellation as a CancellationException, and the job service does
            // not reschedule the job in that case.
            fail(new CancellationException());
        }

        public final synchronized void fail(Throwable error) {
            // nothing to report once the subject has completed
            if (subject.observers.get() == AuthCompletion.TERMINATED && subject.error == null) {
                return;
            }
            // nor once it has already failed
            if (subject.observers.get() == AuthCompletion.TERMINATED && subject.error != null) {
                return;
            }
            subject.onError(error);
        }

        public final synchronized void succeed() {
            subject.complete();
        }
    }
}
