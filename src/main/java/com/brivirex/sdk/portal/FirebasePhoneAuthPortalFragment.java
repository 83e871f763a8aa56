/*
 * Hosts the Firebase phone-auth portal. instantiate stores the launching Intent in the fragment
 * arguments. onCreate reads the nonce hash and phone number back out of that Intent and asks the
 * SDK container to build the matching view model for this fragment. The loading indicator is
 * switched off for this portal.
 */
package com.brivirex.sdk.portal;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivirex.sdk.impl.CandlestickSdkImpl;

/**
 * Fragment that contains the Firebase phone auth portal.
 * */
public final class FirebasePhoneAuthPortalFragment extends PortalFragment {

    /** Function to create a new instance of this fragment */
    public static Fragment instantiate(@NonNull Intent intent) {
        Fragment result = new FirebasePhoneAuthPortalFragment();
        Bundle arguments = new Bundle();
        // Keeping the Intent in the arguments lets it survive fragment recreation, because
        // onCreate reads it back under the same "activityIntent" key.
        arguments.putParcelable("activityIntent", intent);

        result.setArguments(arguments);
        return result;
    }

    @Override
    public boolean shouldUseLoadingIndicator() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = requireArguments().getParcelable("activityIntent");
        // Each missing value throws NullPointerException during creation, so the fragment cannot
        // start without the intent, the nonce hash extra and the phone number extra.
        if (intent == null) {
            throw new NullPointerException();
        }

        String authNonceHash = intent.getStringExtra("firebase_auth_nonce_hash");
        if (authNonceHash == null) {
            throw new NullPointerException();
        }

        String phoneNumber = intent.getStringExtra("firebase_auth_phone_number");
        if (phoneNumber == null) {
            throw new NullPointerException();
        }

        FirebasePhoneAuthPortalViewModel.Arguments arguments =
            new FirebasePhoneAuthPortalViewModel.Arguments(authNonceHash, phoneNumber);

        CandlestickSdkImpl.getInstance(requireContext()).getContainer()
                .createFirebasePhoneAuthPortalViewModel(this, arguments);
    }
}
