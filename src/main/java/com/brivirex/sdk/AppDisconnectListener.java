package com.brivirex.sdk;

/**
 * Called when a disconnect attempt ends, with a flag that separates success from failure.
 */
public interface AppDisconnectListener {

    /**
     * Called when the app has been disconnected.
     *
     * @param disconnectedSuccessfully whether disconnected successfully or not.
     */
    void onAppDisconnected(boolean disconnectedSuccessfully);
}
