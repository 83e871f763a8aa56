package com.brivirex.sdk;

/**
 * Each disconnect operation has two forms, and only the callback forms report when it finished and
 * whether it succeeded.
 */
public interface AppConnectManager {

    /**
     * Disconnect all app sessions.
     */
    void disconnectAllSessions();

    /**
     * Disconnect current device from candlestick app sessions
     */
    void disconnectCurrentSession();

    /**
     * Disconnect all app sessions and execute the callback when completed.
     */
    void disconnectAllSessions(AppDisconnectListener callback);

    /**
     * Disconnect current device from candlestick app sessions and execute the callback when completed.
     */
    void disconnectCurrentSession(AppDisconnectListener callback);

    /**
     * Gets the current state of the connect session.
     */
    AppConnectState getState();

    /**
     * Set the connect state listener, the client is responsible for removing the listener
     * before leaking the listener
     *
     * @param appConnectListener The listener
     */
    void setAppConnectListener(AppConnectListener appConnectListener);
}
