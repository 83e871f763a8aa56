package com.brivirex.sdk.internal.callbacks;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;

import com.brivirex.sdk.activities.CandlestickSdkActivity;

/** Resumes the portal load in the SDK activity once the user agreed in the ToS dialog. */
public final class TosAndPpAgreedListener implements FragmentResultListener {

    @NonNull
    public final CandlestickSdkActivity activity;

    public TosAndPpAgreedListener(@NonNull CandlestickSdkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        activity.viewModel.userAgreedWithTosAndPp();
    }
}
