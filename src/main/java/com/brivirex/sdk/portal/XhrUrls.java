package com.brivirex.sdk.portal;

import android.net.Uri;

/**
 * The URLs the portal calls with XHR to reach the native side. The portal finds them in the
 * "xhrUrls" object of its fragment; the web client intercepts them and PortalJsBridge answers
 * with JSON ({"error": message} and a 4xx/5xx status on failure). A WebView does not show request
 * bodies to the app, so every input travels as a query parameter; structured inputs are JSON text:
 * <ul>
 *     <li>closePortal: closes the portal.</li>
 *     <li>resetCloseButtonCountdown?seconds=N: 0 shows the close button, N &gt; 0 a countdown of
 *     N seconds, N &lt; 0 hides it.</li>
 *     <li>persistAuthTokens?accessToken=..&amp;refreshToken=..: stores the session tokens.</li>
 *     <li>openUrl?url=..: opens an http(s) page in custom tabs.</li>
 *     <li>refreshAccessToken: refreshes the session; answers {"jwt": ..}.</li>
 *     <li>requestIdfa, requestIdfaOrOpenSettings: answer {"idfa": .. or null}.</li>
 *     <li>performUrlRequest?url=..&amp;method=..&amp;headers={..}&amp;body=..: makes the request
 *     natively; answers {"status", "headers", "body"}.</li>
 *     <li>showReCaptcha?challengeId=..: shows the reCAPTCHA portal; answers once it closed.</li>
 *     <li>setCloseButtonBehavior?behavior={..}: what the close button does per page path.</li>
 *     <li>showFirebasePhoneAuth?authNonceHash=..&amp;phoneNumber=..: shows the phone auth portal;
 *     answers once it closed.</li>
 *     <li>flowSecrets[?secrets={..}]: merges the given secrets; answers {"secrets": {..}}.</li>
 * </ul>
 */
public final class XhrUrls {

    public static final String baseUrl = "https://native-xhr.vendor.example";
    public static final Uri baseUri = Uri.parse(baseUrl);

    public static final String CLOSE_PORTAL_PATH = "/close-portal";
    public static final String RESET_CLOSE_BUTTON_COUNTDOWN_PATH = "/reset-close-button-countdown";
    public static final String PERSIST_AUTH_TOKENS_PATH = "/persist-auth-tokens";
    public static final String OPEN_URL_PATH = "/open-url";
    public static final String REFRESH_ACCESS_TOKEN_PATH = "/refresh-access-token";
    public static final String REQUEST_IDFA_PATH = "/request-idfa";
    public static final String REQUEST_IDFA_OR_OPEN_SETTINGS_PATH = "/request-idfa-or-open-settings";
    public static final String PERFORM_URL_REQUEST_PATH = "/perform-url-request";
    public static final String SHOW_RECAPTCHA_PATH = "/show-recaptcha";
    public static final String SET_CLOSE_BUTTON_BEHAVIOR_PATH = "/set-close-button-behavior";
    public static final String SHOW_FIREBASE_PHONE_AUTH_PATH = "/show-firebase-phone-auth";
    public static final String FLOW_SECRETS_PATH = "/flow-secrets";

    public static final String closePortalUrl = baseUrl + CLOSE_PORTAL_PATH;
    public static final String resetCloseButtonCountdownUrl = baseUrl + RESET_CLOSE_BUTTON_COUNTDOWN_PATH;
    public static final String persistAuthTokensUrl = baseUrl + PERSIST_AUTH_TOKENS_PATH;
    public static final String openUrlUrl = baseUrl + OPEN_URL_PATH;
    public static final String refreshAccessTokenUrl = baseUrl + REFRESH_ACCESS_TOKEN_PATH;
    public static final String requestIdfaUrl = baseUrl + REQUEST_IDFA_PATH;
    public static final String requestIdfaOrOpenSettingsUrl = baseUrl + REQUEST_IDFA_OR_OPEN_SETTINGS_PATH;
    public static final String performUrlRequestUrl = baseUrl + PERFORM_URL_REQUEST_PATH;
    public static final String showReCaptchaUrl = baseUrl + SHOW_RECAPTCHA_PATH;
    public static final String setCloseButtonBehaviorUrl = baseUrl + SET_CLOSE_BUTTON_BEHAVIOR_PATH;
    public static final String showFirebasePhoneAuthUrl = baseUrl + SHOW_FIREBASE_PHONE_AUTH_PATH;
    public static final String flowSecretsUrl = baseUrl + FLOW_SECRETS_PATH;

    private XhrUrls() {
    }
}
