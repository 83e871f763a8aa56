/*
 * The three states an app connection reports through AppConnectState.getStatus.
 */
package com.brivirex.sdk;

public enum AppConnectStatus {
    NOT_INITIALIZED,
    DISCONNECTED,
    CONNECTED
}
