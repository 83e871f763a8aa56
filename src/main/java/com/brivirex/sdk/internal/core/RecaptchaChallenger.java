package com.brivirex.sdk.internal.core;

import androidx.annotation.Nullable;

import com.brivirex.sdk.internal.http.HttpResponse;
import com.brivirex.sdk.portal.RecaptchaPortalService;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Answers the API's challenge: a 403 whose body is {"challenge":"recaptcha","challengeId":"..."}
 * is shown to the user through the reCAPTCHA portal, and the request waits until it is done.
 */
public final class RecaptchaChallenger {
    public static final String RECAPTCHA = "recaptcha";

    public final RecaptchaPortalService recaptchaPortalService;

    public RecaptchaChallenger(RecaptchaPortalService recaptchaPortalService) {
        this.recaptchaPortalService = recaptchaPortalService;
    }

    /** The challenge id of a reCAPTCHA challenge answer, or null for any other response. */
    @Nullable
    public static String challengeIdOf(HttpResponse response) {
        if (response.status != HttpURLConnection.HTTP_FORBIDDEN || response.body.isEmpty()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response.body);
            if (!RECAPTCHA.equals(json.optString("challenge"))) {
                return null;
            }
            String challengeId = json.isNull("challengeId") ? null : json.getString("challengeId");
            return challengeId == null || challengeId.isEmpty() ? null : challengeId;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Shows the challenge and blocks until the reCAPTCHA portal reports it finished. */
    public void solve(String challengeId) {
        recaptchaPortalService.showRecaptcha(challengeId).blockingAwait();
    }
}
