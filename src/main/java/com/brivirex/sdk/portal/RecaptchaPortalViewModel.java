/*
 * Ties a reCAPTCHA challenge to the lifetime of its view model. When the owner's scope ends and
 * onCleared runs, the service completes the pending result for that challenge id. Factory hands
 * the same arguments and service to each instance it creates.
 */
package com.brivirex.sdk.portal;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * ViewModel that notifies the reCAPTCHA service that the challenge finished when it is cleared.
 */
public class RecaptchaPortalViewModel extends ViewModel {
    public final Arguments arguments;
    public final RecaptchaPortalService service;

    public RecaptchaPortalViewModel(Arguments arguments, RecaptchaPortalService service) {
        this.arguments = arguments;
        this.service = service;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // onCleared runs when the owner is finished for good, not on a configuration change, so
        // the result waiting in the service completes only then.
        service.notifyChallengeFinished(arguments.challengeId);
    }

    public static class Arguments {
        public final String challengeId;

        public Arguments(String challengeId) {
            this.challengeId = challengeId;
        }
    }

    public static class Factory implements ViewModelProvider.Factory {
        public final Arguments arguments;
        public final RecaptchaPortalService service;

        public Factory(Arguments arguments, RecaptchaPortalService service) {
            this.arguments = arguments;
            this.service = service;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Ignores modelClass and always builds a RecaptchaPortalViewModel, so the unchecked
            // cast holds only when that class is requested.
            return (T) new RecaptchaPortalViewModel(arguments, service);
        }
    }
}
