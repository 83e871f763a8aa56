/*
 * Shows an embedding app's setup. It gets the SDK from getInstance and registers two listeners:
 * one prints each app connect state change, the other waits for initialization, then prints
 * connect and consent status, opens the sign-up flow and passes a deeplink. initialize is called
 * last, so both listeners are set before it runs.
 */
package com.brivirex.example;

import android.app.Activity;
import android.os.Bundle;

import com.brivirex.sdk.AppConnectState;
import com.brivirex.sdk.CandlestickSdk;

/** The host app's part: what an app that embeds the SDK writes. */
public class ExampleHostActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CandlestickSdk sdk = CandlestickSdk.getInstance(this);
        sdk.getAppConnectManager().setAppConnectListener(manager ->
                System.out.println("host: app connect state " + manager.getState().getStatus()));
        sdk.setListener(() -> {
            AppConnectState state = sdk.getAppConnectManager().getState();
            System.out.println("host: onInitialized; state " + state.getStatus() + ", account " + state.getAccountId()
                    + "; consent " + sdk.getConsentFlowManager().getUserConsentStatus()
                    + ", availability " + sdk.getConsentFlowManager().getConsentFlowAvailability());
            // This runs inside the initialized callback, so the sign-up flow is only requested
            // after the SDK reports initialization; the host activity is passed as the one to
            // launch from.
            sdk.getConsentFlowManager().presentSignUpFlow(this, "example");
            System.out.println("host: deeplink handled "
                    + sdk.handleDeeplink("https://portal-sdk.vendor.example/earnings?from=example", this));
        });
        sdk.initialize(this, "example-user");
    }
}
