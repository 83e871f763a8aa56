/*
 * Shows the reCAPTCHA portal for one challenge. instantiate keeps the launching activity's intent
 * in the fragment arguments. onCreate reads the challenge id from that intent and has the SDK
 * container create the matching view model with this fragment as owner.
 */
package com.brivirex.sdk.portal;

import static java.util.Objects.requireNonNull;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivirex.sdk.impl.CandlestickSdkImpl;

/** reCAPTCHA portal fragment. */
public final class RecaptchaPortalFragment extends PortalFragment {

    public static Fragment instantiate(Intent activityIntent) {
        final RecaptchaPortalFragment fragment = new RecaptchaPortalFragment();
        final Bundle arguments = new Bundle();
        // Fragment arguments are restored when the fragment is recreated, so onCreate can read the
        // intent from here again.
        arguments.putParcelable("activityIntent", activityIntent);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public boolean shouldUseLoadingIndicator() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = requireArguments();
        // requireNonNull throws if the intent or its challenge id extra is missing;
        // PortalIntent.Builder writes that extra from setReCaptchaChallengeId.
        final Intent activityIntent = requireNonNull(arguments.getParcelable("activityIntent"));
        final String challengeId =
                requireNonNull(activityIntent.getStringExtra(PortalIntent.EXTRA_RECAPTCHA_CHALLENGE_ID));
        final RecaptchaPortalViewModel.Arguments args =
                new RecaptchaPortalViewModel.Arguments(challengeId);
        CandlestickSdkImpl.getInstance(requireContext())
                .getContainer()
                .createRecaptchaPortalViewModel(this, args);
    }
}
