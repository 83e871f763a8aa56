/*
 * Callback invoked when the consent flow finishes; it carries no result data.
 */
package com.brivirex.sdk.consent;

public interface ConsentFlowManagerListener {

  void onConsentFlowFinished();
}
