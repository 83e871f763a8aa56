/*
 * Records the user's consent answer as unknown, accepted or declined, with integer code 1, 2 or 3.
 */
package com.brivirex.sdk.consent;

import org.jetbrains.annotations.NotNull;

public enum UserConsentStatus {
  @NotNull
  UNKNOWN(1),
  @NotNull
  ACCEPTED(2),
  @NotNull
  DECLINED(3);

  UserConsentStatus(int value) {
    this.value = value;
  }

  public final int value;
}
