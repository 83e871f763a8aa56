/*
 * States whether a consent flow can be offered (unknown yet, available or not), each with integer
 * code 1, 2 or 3.
 */
package com.brivirex.sdk.consent;

import org.jetbrains.annotations.NotNull;

public enum ConsentFlowAvailability {
  @NotNull
  NOT_DETERMINED(1),
  @NotNull
  AVAILABLE(2),
  @NotNull
  NOT_AVAILABLE(3);

  ConsentFlowAvailability(int value) {
    this.value = value;
  }

  public final int value;
}
