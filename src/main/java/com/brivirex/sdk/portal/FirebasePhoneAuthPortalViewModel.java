/*
 * Holds the nonce hash and phone number of one Firebase phone-auth portal. When the view model is
 * cleared, it tells FirebasePhoneAuthPortalService that this authentication ended, so the pending
 * completion stored under that hash is removed and completed. Factory carries the arguments and
 * the service so that a ViewModelProvider can build the model with them.
 */
package com.brivirex.sdk.portal;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * View model of the Firebase phone auth portal; reports the end of the authentication when cleared.
 * */
public class FirebasePhoneAuthPortalViewModel extends ViewModel {

    /** Builder for this view model */
    public static class Factory implements ViewModelProvider.Factory {

        public final Arguments arguments;
        public final FirebasePhoneAuthPortalService service;

        public Factory(@NonNull Arguments arguments, @NonNull FirebasePhoneAuthPortalService service) {
            this.arguments = arguments;
            this.service = service;
        }

        /**
         * The requested class is ignored and the result is always a
         * FirebasePhoneAuthPortalViewModel cast unchecked to T, so this factory must only be asked
         * for that class.
         */
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            //noinspection unchecked
            return (T) new FirebasePhoneAuthPortalViewModel(arguments, service);
        }
    }

    /** Arguments for the view model to work properly */
    public static class Arguments {

        public final String authNonceHash;
        public final String phoneNumber;

        public Arguments(@NonNull String authNonceHash, @NonNull String phoneNumber) {
            this.authNonceHash = authNonceHash;
            this.phoneNumber = phoneNumber;
        }
    }

    public final Arguments arguments;
    public final FirebasePhoneAuthPortalService service;

    public FirebasePhoneAuthPortalViewModel(@NonNull Arguments arguments, @NonNull FirebasePhoneAuthPortalService service) {
        this.arguments = arguments;
        this.service = service;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // onCleared runs when the owning scope ends for good, not on configuration changes, so the
        // completion fires only when the portal really goes away. A hash with no pending entry
        // makes the call do nothing.
        service.notifyAuthenticationFinished(arguments.authNonceHash);
    }
}
