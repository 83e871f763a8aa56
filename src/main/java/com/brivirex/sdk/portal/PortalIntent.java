/*
 * Builds the Intent that starts the portal screen. The Builder collects options through chained
 * setters, and build() turns them into an https URI whose host follows the configured environment
 * and whose fragment is a URL-safe Base64 JSON document from buildFragment. For every portal type
 * except RE_CAPTCHA and FIREBASE_PHONE_AUTH, build() also derives a second, embedded URI with its
 * own fragment and stores it as an extra. The remaining builder fields are copied into Intent
 * extras under the EXTRA_ keys. buildFragment waits on the installation id call, so build() blocks
 * its calling thread until that call delivers.
 */
package com.brivirex.sdk.portal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.brivirex.sdk.BuildConfig;
import com.brivirex.sdk.internal.blocking.BlockingResultObserver;
import com.brivirex.sdk.internal.result.ApiResult;
import com.brivirex.sdk.internal.errors.Exceptions;
import com.brivirex.sdk.internal.store.ExperimentsConfig;
import com.brivirex.sdk.internal.config.ExperimentsDependencies;
import com.brivirex.sdk.internal.optional.Optional;
import com.brivirex.sdk.internal.common.GaidRepository;
import com.brivirex.sdk.internal.text.Encoding;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a convenient way to build the intent that should be used to start the portal
 * activity.
 */
public final class PortalIntent {

    /**
     * Key of the embedded portal Uri extra, which build() leaves unset for RE_CAPTCHA and
     * FIREBASE_PHONE_AUTH.
     */
    public static final String EXTRA_EMBEDDED_PORTAL_URI = "embedded_portal_uri";
    public static final String EXTRA_USER_ID = "user_id";
    /**
     * Holds the PortalType enum constant, stored as a Serializable extra.
     */
    public static final String EXTRA_PORTAL_TYPE = "portal_type";
    public static final String EXTRA_EARNINGS_TRIGGER_NAME = "earnings_trigger_name";
    public static final String EXTRA_RECAPTCHA_CHALLENGE_ID = "recaptcha_challenge_id";
    public static final String EXTRA_FIREBASE_AUTH_NONCE_HASH = "firebase_auth_nonce_hash";
    public static final String EXTRA_FIREBASE_AUTH_PHONE_NUMBER = "firebase_auth_phone_number";
    public static final String EXTRA_SHOULD_APPLY_EMBEDDED_TIMEOUT = "should_apply_embedded_timeout";
    public static final String EXTRA_IS_EMBEDDED_PORTAL_FALLBACK_ENABLED =
            "is_embedded_portal_fallback_enabled";
    public static final String EXTRA_IS_REMOTE_PORTAL_ALLOWED = "is_remote_portal_allowed";

    /**
     * Intent as passed to the constructor; build() passes one with data, FLAG_ACTIVITY_NEW_TASK
     * and every EXTRA_ key set.
     */
    public final Intent intent;

    /**
     * Defines possible types of Portal.
     * Type is passed in {@link #EXTRA_PORTAL_TYPE} when starting the Portal Activity.
     */
    public enum PortalType {
        /**
         * Default type of Builder; its fragment gets the base set of xhr URLs and no native URLs.
         */
        FORM_SHEET,
        CONSENT_FLOW,
        /**
         * Together with FIREBASE_PHONE_AUTH, the only type that gets no embedded URI and no xhr
         * URLs, and that keeps the native closePortal URL instead.
         */
        RE_CAPTCHA,
        // Phone authentication portal type.
        FIREBASE_PHONE_AUTH,
        /**
         * SUBSEQUENT_FLOW, SIGN_UP_FLOW and CONSENT_FLOW add a resetCloseButtonCountdown xhr URL
         * on top of the FORM_SHEET set.
         */
        SUBSEQUENT_FLOW,
        SIGN_UP_FLOW,
    }

    public PortalIntent(Intent intent) {
        this.intent = intent;
    }

    /** Builder that simplifies the creation of a portal intent. */
    public static final class Builder {
        public final Context context;
        /**
         * Supplies the environment that picks both the URI host in build() and the apiEnvironment
         * value in buildFragment.
         */
        public final ExperimentsConfig environmentProvider;
        /**
         * Source of installationIdCall, which buildFragment subscribes to and waits on.
         */
        public final ExperimentsDependencies installationIdRepository;
        /**
         * Its advertising id, when present, becomes the idfa entry of appInfo.
         */
        public final GaidRepository advertisingInfoProvider;
        public String path;
        public String query;
        public String userId;
        public JSONObject appVerificationPayload;
        public JSONObject experimentsInfo;
        public String jwt;
        public String earningsTriggerName;
        public String reCaptchaChallengeId;
        public String firebaseAuthNonceHash;
        public String firebaseAuthPhoneNumber;
        /**
         * Sent only as flowType inside the fragment; unlike remoteLocationUri it does not change
         * the URI itself.
         */
        public String remoteLocationName;
        /**
         * When set, its encoded path and query replace those of the main URI.
         */
        public Uri remoteLocationUri;
        /**
         * Defaults: a FORM_SHEET portal, embedded fallback and remote portal enabled, and no
         * embedded timeout.
         */
        public PortalType portalType = PortalType.FORM_SHEET;
        public Boolean isEmbeddedPortalFallbackEnabled = true;
        public boolean isRemotePortalAllowed = true;
        public boolean shouldApplyEmbeddedTimeout = false;

        public Builder(
                Context context,
                ExperimentsConfig environmentProvider,
                ExperimentsDependencies installationIdRepository,
                GaidRepository advertisingInfoProvider) {
            this.context = context;
            this.environmentProvider = environmentProvider;
            this.installationIdRepository = installationIdRepository;
            this.advertisingInfoProvider = advertisingInfoProvider;
        }

        /**
         * Assembles the URI in a fixed order: host, path, non-embedded fragment, query, then the
         * remote location overrides, and the embedded URI starts from that result. A JSONException
         * from buildFragment, including a wrapped package lookup failure, is rethrown as a
         * RuntimeException.
         */
        public PortalIntent build() {
            final Uri.Builder builder = new Uri.Builder();
            builder.scheme("https");
            final String authority;
            // Any environment other than DEVELOPMENT or STAGING uses the production host.
            switch (environmentProvider.getEnvironment()) {
                case DEVELOPMENT:
                    authority = "portal-sdk.dev.vendor.example";
                    break;
                case STAGING:
                    authority = "portal-sdk.stage.vendor.example";
                    break;
                default:
                    authority = "portal-sdk.vendor.example";
                    break;
            }
            builder.authority(authority);
            // When no path was set the optional holds null and an empty encoded path is appended,
            // leaving just the host.
            final String pathValue = Optional.of(path).value;
            builder.appendEncodedPath(pathValue == null ? "" : pathValue);

            try {
                // Built with isEmbedded false; the embedded copy gets its own call below, so for
                // most portal types the package lookup and installation id wait happen twice per
                // build().
                builder.fragment(buildFragment(false));
            } catch (JSONException exception) {
                throw new RuntimeException(exception);
            }

            if (query != null) {
                // Set as already encoded, so the caller must pass a query that is already escaped.
                builder.encodedQuery(query);
            }

            // Add the remote location to the uri built from the options above if one was provided.
            if (remoteLocationUri != null) {
                builder.encodedPath(remoteLocationUri.getEncodedPath())
                        .encodedQuery(remoteLocationUri.getEncodedQuery());
            }

            final Uri uri = builder.build();
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a Context that is not an
            // activity.
            final Intent intent = new Intent().setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // populate embedded portal URI.
            switch (portalType) {
                case RE_CAPTCHA:
                case FIREBASE_PHONE_AUTH:
                    break;
                default:
                    final String embeddedPortalFragment;
                    try {
                        embeddedPortalFragment = buildFragment(true);
                    } catch (JSONException exception) {
                        throw new RuntimeException(exception);
                    }

                    // An explicit query wins; the remote location's query fills in only when
                    // setQuery was never given one.
                    String embeddedPortalQuery = query;

                    if (embeddedPortalQuery == null && remoteLocationUri != null) {
                        embeddedPortalQuery = remoteLocationUri.getEncodedQuery();
                    }

                    // Copies the main URI but swaps scheme, host and fragment, and resets the path
                    // to the builder's own path, so a remote location's path never reaches the
                    // embedded URI. With query null and a remote ?a=1, the result carries the
                    // setPath path and query a=1.
                    final Uri embeddedPortalUri =
                            uri.buildUpon()
                                    .scheme("http")
                                    .authority("portal-sdk-7f85be385dc1.embedded.vendor.example")
                                    .fragment(embeddedPortalFragment)
                                    .encodedPath(path)
                                    .encodedQuery(embeddedPortalQuery)
                                    .build();
                    intent.putExtra(EXTRA_EMBEDDED_PORTAL_URI, embeddedPortalUri);
                    break;
            }

            // Each extra is written for every portal type, null values included, so readers must
            // handle absent values.
            intent.putExtra(EXTRA_USER_ID, userId);
            intent.putExtra(EXTRA_PORTAL_TYPE, portalType);
            intent.putExtra(EXTRA_EARNINGS_TRIGGER_NAME, earningsTriggerName);
            intent.putExtra(EXTRA_RECAPTCHA_CHALLENGE_ID, reCaptchaChallengeId);
            intent.putExtra(EXTRA_FIREBASE_AUTH_NONCE_HASH, firebaseAuthNonceHash);
            intent.putExtra(EXTRA_FIREBASE_AUTH_PHONE_NUMBER, firebaseAuthPhoneNumber);
            intent.putExtra(EXTRA_SHOULD_APPLY_EMBEDDED_TIMEOUT, shouldApplyEmbeddedTimeout);
            intent.putExtra(
                    EXTRA_IS_EMBEDDED_PORTAL_FALLBACK_ENABLED, isEmbeddedPortalFallbackEnabled);
            intent.putExtra(EXTRA_IS_REMOTE_PORTAL_ALLOWED, isRemotePortalAllowed);

            return new PortalIntent(intent);
        }

        /** Specifies the token used to authenticate the user. */
        public Builder setJwt(String jwt) {
            this.jwt = jwt;
            return this;
        }

        /** Specifies the JSON object containing the app verification payload. */
        public Builder setAppVerificationPayload(JSONObject appVerificationPayload) {
            this.appVerificationPayload = appVerificationPayload;
            return this;
        }

        /**
         * Specifies the path to the portal page. A leading slash is removed.
         *
         * <p>Examples: 'path', 'path/article/submit'
         */
        public Builder setPath(String path) {
            // Strips one leading slash only: '/path/a' becomes 'path/a', while '//x' becomes '/x'.
            this.path = Optional.of(path)
                    .map(p -> p.startsWith("/") ? p.substring(1) : p)
                    .value;
            return this;
        }

        /** Specifies the query to be appended to the portal page. */
        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }
        /** Specifies the earnings trigger name. */
        public Builder setEarningsTriggerName(String earningsTriggerName) {
            this.earningsTriggerName = earningsTriggerName;
            return this;
        }

        /** Specifies the JSON object containing the experiments info. */
        public Builder setExperimentsInfo(JSONObject experimentsInfo) {
            this.experimentsInfo = experimentsInfo;
            return this;
        }

        /** Specifies the user id. */
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /** Specifies whether the embedded portal fallback is enabled. */
        public Builder setIsEmbeddedPortalFallbackEnabled(boolean isEmbeddedPortalFallbackEnabled) {
            this.isEmbeddedPortalFallbackEnabled = isEmbeddedPortalFallbackEnabled;
            return this;
        }

        /** Specifies whether the remote portal is allowed to be loaded. */
        public Builder setIsRemotePortalAllowed(boolean isRemotePortalAllowed) {
            this.isRemotePortalAllowed = isRemotePortalAllowed;
            return this;
        }

        /** Specifies the name of the remote location to load. */
        public Builder setRemoteLocationName(String remoteLocationName) {
            this.remoteLocationName = remoteLocationName;
            return this;
        }

        /** Specifies the {@link Uri} of the remote location to load. */
        public Builder setRemoteLocationUri(Uri remoteLocationUri) {
            this.remoteLocationUri = remoteLocationUri;
            return this;
        }

        /** Specifies the portal type. */
        public Builder setPortalType(PortalType portalType) {
            this.portalType = portalType;
            return this;
        }

        public Builder setReCaptchaChallengeId(String reCaptchaChallengeId) {
            this.reCaptchaChallengeId = reCaptchaChallengeId;
            return this;
        }

        public Builder setFirebaseAuthNonceHash(String firebaseAuthNonceHash) {
            this.firebaseAuthNonceHash = firebaseAuthNonceHash;
            return this;
        }

        public Builder setFirebaseAuthPhoneNumber(String firebaseAuthPhoneNumber) {
            this.firebaseAuthPhoneNumber = firebaseAuthPhoneNumber;
            return this;
        }

        public Builder setShouldApplyEmbeddedTimeout(boolean shouldApplyEmbeddedTimeout) {
            this.shouldApplyEmbeddedTimeout = shouldApplyEmbeddedTimeout;
            return this;
        }

        /**
         * Builds the JSON settings handed to the portal page and returns them as URL-safe Base64.
         * Each portal type gets either xhrUrls or nativeUrls, never both, plus its type-specific
         * ids. Blocks until the installation id is known, and throws JSONException if the app's
         * own package info cannot be read.
         */
        public final String buildFragment(boolean isEmbedded) throws JSONException {
            JSONArray nativeControls;

            switch (portalType) {
                case RE_CAPTCHA:
                case FIREBASE_PHONE_AUTH:
                case FORM_SHEET:
                case CONSENT_FLOW:
                case SUBSEQUENT_FLOW:
                case SIGN_UP_FLOW:
                    // Every current PortalType is listed here, so all of them get the single
                    // 'top-right' native control; only a constant outside this list would get an
                    // empty array.
                    nativeControls = new JSONArray(Collections.singletonList("top-right"));
                    break;
                default:
                    nativeControls = new JSONArray();
                    break;
            }

            // putOpt skips null values, so an unset jwt, trigger name or verification payload
            // leaves its key out entirely.
            JSONObject fragment =
                    new JSONObject()
                            .putOpt("jwt", jwt)
                            .put("env", "SDK")
                            .put("isSecure", false)
                            .put("nativeControls", nativeControls)
                            .putOpt("earningsTriggerName", earningsTriggerName)
                            .putOpt("appVerificationPayload", appVerificationPayload);

            try {
                final PackageInfo info =
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                // Block until the installation id is available.
                final BlockingResultObserver<String> observer = new BlockingResultObserver<>();
                // Subscribes before checking the count: if the call delivered synchronously the
                // count is already zero and no wait happens.
                installationIdRepository.installationIdCall.subscribe(observer);
                if (observer.getCount() != 0L) {
                    try {
                        observer.await();
                    } catch (InterruptedException exception) {
                        // On interrupt the observer is marked cancelled and its upstream call
                        // cancelled before the exception propagates, so the subscription is not
                        // left running.
                        observer.cancelled = true;
                        final ApiResult upstream = observer.upstream;
                        if (upstream != null) {
                            upstream.cancel();
                        }
                        throw Exceptions.propagate(exception);
                    }
                }
                final Throwable error = observer.error;
                if (error != null) {
                    // A failed installation id call surfaces as an exception from buildFragment
                    // rather than as a missing field.
                    throw Exceptions.propagate(error);
                }
                final String installationId = observer.value;

                // appInfo is rebuilt on every call, and putOpt leaves idfa out when no advertising
                // id is available.
                fragment.put(
                        "appInfo",
                        new JSONObject()
                                .put("packageName", info.packageName)
                                .put("platform", "Android")
                                .put("appVersion", info.versionName)
                                .put("buildNumber", String.valueOf(info.versionCode))
                                .put("osName", "Android")
                                .put("osVersion", Build.VERSION.RELEASE)
                                .put("deviceVendor", Build.MANUFACTURER)
                                .put("deviceModel", Build.MODEL)
                                .put("sdkVersion", BuildConfig.SDK_VERSION_NAME)
                                .put("installationId", installationId)
                                .putOpt("idfa", advertisingInfoProvider.getAdvertisingId().value));
            } catch (PackageManager.NameNotFoundException exception) {
                // Wrapped as JSONException so the catch blocks in build() turn it into a
                // RuntimeException.
                throw new JSONException(exception.getMessage());
            }

            // Only the three listed environments map to a value; any other leaves apiEnv null, and
            // JSONObject.put with a null value removes the key, so apiEnvironment is then absent.
            String apiEnv = null;
            switch (environmentProvider.getEnvironment()) {
                case DEVELOPMENT:
                    apiEnv = "dev";
                    break;
                case PRODUCTION:
                    apiEnv = "prod";
                    break;
                case STAGING:
                    apiEnv = "stage";
                    break;
            }

            fragment.put("apiEnvironment", apiEnv);

            // closePortal is the one entry shared by every type that keeps the xhr object.
            JSONObject xhr =
                    new JSONObject().put("closePortal", XhrUrls.closePortalUrl);

            switch (portalType) {
                case FIREBASE_PHONE_AUTH:
                case RE_CAPTCHA:
                    // Set to null so putOpt below omits xhrUrls for these two types.
                    xhr = null;
                    break;
                case CONSENT_FLOW:
                case SUBSEQUENT_FLOW:
                case SIGN_UP_FLOW:
                    // Falls through, so these three flows get 12 entries (closePortal, this
                    // countdown URL and the ten FORM_SHEET URLs), while FORM_SHEET alone gets 11.
                    xhr.put("resetCloseButtonCountdown", XhrUrls.resetCloseButtonCountdownUrl);
                    // fall through
                case FORM_SHEET:
                    xhr.put("persistAuthTokens", XhrUrls.persistAuthTokensUrl);
                    xhr.put("openUrl", XhrUrls.openUrlUrl);
                    xhr.put("refreshAccessToken", XhrUrls.refreshAccessTokenUrl);
                    xhr.put("requestIdfa", XhrUrls.requestIdfaUrl);
                    xhr.put("requestIdfaOrOpenSettings", XhrUrls.requestIdfaOrOpenSettingsUrl);
                    xhr.put("performUrlRequest", XhrUrls.performUrlRequestUrl);
                    xhr.put("showReCaptcha", XhrUrls.showReCaptchaUrl);
                    xhr.put("setCloseButtonBehavior", XhrUrls.setCloseButtonBehaviorUrl);
                    xhr.put("showFirebasePhoneAuth", XhrUrls.showFirebasePhoneAuthUrl);
                    xhr.put("flowSecrets", XhrUrls.flowSecretsUrl);
                    break;
            }

            fragment.putOpt("xhrUrls", xhr);

            JSONObject nativeUrls =
                    new JSONObject().put("closePortal", NativeUrlHandler.closePortalUri);

            switch (portalType) {
                case FORM_SHEET:
                case CONSENT_FLOW:
                case SUBSEQUENT_FLOW:
                case SIGN_UP_FLOW:
                    // The four web-flow types drop nativeUrls, which leaves the native closePortal
                    // URI only for RE_CAPTCHA and FIREBASE_PHONE_AUTH, the same two that lose
                    // xhrUrls.
                    nativeUrls = null;
                    break;
            }

            // isEmbedded is the only entry that differs between the two fragments build()
            // requests.
            fragment
                    .putOpt("nativeUrls", nativeUrls)
                    .putOpt("experimentsInfo", experimentsInfo)
                    .put("isEmbedded", isEmbedded)
                    .putOpt("flowType", remoteLocationName);

            // Adds the ids that the matching setters supplied; putOpt omits any that are null, and
            // the other four types add nothing.
            switch (portalType) {
                case RE_CAPTCHA:
                    fragment.putOpt("reCaptchaChallengeId", reCaptchaChallengeId);
                    break;
                case FIREBASE_PHONE_AUTH:
                    fragment.putOpt("firebaseAuthNonceHash", firebaseAuthNonceHash);
                    fragment.putOpt("firebaseAuthPhoneNumber", firebaseAuthPhoneNumber);
                    break;
                case SUBSEQUENT_FLOW:
                case SIGN_UP_FLOW:
                case CONSENT_FLOW:
                case FORM_SHEET:
                    break;
            }

            // URL_SAFE uses '-' and '_' instead of '+' and '/', NO_WRAP drops line breaks and
            // NO_PADDING drops '=', so a 4-byte input encodes to 6 characters instead of 8.
            return Base64.encodeToString(fragment.toString().getBytes(Encoding.CHARSET), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }
}
