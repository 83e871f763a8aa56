/*
 * Callback that receives the AppConnectManager whose connection state was updated.
 */
package com.brivirex.sdk;

public interface AppConnectListener {

    void onStateUpdated(AppConnectManager appConnectManager);
}
