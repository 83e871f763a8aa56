/*
 * Contract for reading consent-flow availability and the user's consent status, setting a nullable
 * listener, resetting consent, and presenting the sign-up flow from an Activity.
 */
package com.brivirex.sdk.consent;

import android.app.Activity;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ConsentFlowManager {

  @CheckResult
  @NonNull
  ConsentFlowAvailability getConsentFlowAvailability();

  @CheckResult
  @NonNull
  UserConsentStatus getUserConsentStatus();

  void setListener(@Nullable ConsentFlowManagerListener listener);

  void resetUserConsent();

  void presentSignUpFlow(@NonNull Activity activity, @Nullable String signUpSource);
}
