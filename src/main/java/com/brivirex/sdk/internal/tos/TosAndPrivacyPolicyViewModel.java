/*
 * Backs the Terms of Service and Privacy Policy dialog with a ViewModel whose two actions forward
 * straight to a TosAndPrivacyPolicyManager. The nested Factory holds one Dependencies bundle and
 * passes it to each ViewModel it creates, so the manager reaches the ViewModel through the
 * ViewModelProvider.
 */
package com.brivirex.sdk.internal.tos;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.brivirex.sdk.experiments.ExperimentsVariantsManager;
import com.brivirex.sdk.internal.core.CrashReporter;

/** ViewModel of the Terms of Service and Privacy Policy dialog: opens the two documents. */
public final class TosAndPrivacyPolicyViewModel extends ViewModel {

    @NonNull
    public final Factory.Dependencies dependencies;

    public TosAndPrivacyPolicyViewModel(@NonNull Factory.Dependencies dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Forwards to the manager and changes no state in the ViewModel.
     */
    public void openTermsOfService() {
        dependencies.tosAndPrivacyPolicyManager.openTermsOfService();
    }

    public void openPrivacyPolicy() {
        dependencies.tosAndPrivacyPolicyManager.openPrivacyPolicy();
    }

    /** Creates the ViewModel with the dependencies it holds. */
    public static final class Factory implements ViewModelProvider.Factory {

        @NonNull
        public final Dependencies dependencies;

        public Factory(@NonNull Dependencies dependencies) {
            this.dependencies = dependencies;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // modelClass is not read, so each call returns a new TosAndPrivacyPolicyViewModel that
            // shares this factory's Dependencies.
            return (T) new TosAndPrivacyPolicyViewModel(dependencies);
        }

        /** What the SDK container hands the dialog's ViewModel; only the manager is kept. */
        public static final class Dependencies {
            /**
             * This is the only dependency the ViewModel reads, and both of its open methods go
             * through it.
             */
            @NonNull public final TosAndPrivacyPolicyManager tosAndPrivacyPolicyManager;

            /**
             * The crash reporter and experiments manager are taken as arguments but never stored
             * or used.
             */
            public Dependencies(@NonNull TosAndPrivacyPolicyManager tosAndPrivacyPolicyManager,
                                @NonNull CrashReporter eventsManager,
                                @NonNull ExperimentsVariantsManager experimentsVariantsManager) {
                this.tosAndPrivacyPolicyManager = tosAndPrivacyPolicyManager;
            }
        }
    }
}
