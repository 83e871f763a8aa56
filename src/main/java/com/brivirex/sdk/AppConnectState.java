package com.brivirex.sdk;

/**
 * The account id, access token and phone number are all documented as null in NOT_INITIALIZED, so
 * check the status before reading them.
 */
public interface AppConnectState {

    /**
     * Gets status of the connect object
     *
     * @return The status
     */
    AppConnectStatus getStatus();

    /**
     * Gets candlestick accountId for current appConnect instance
     *
     * @return The accountId or null if in NOT_INITIALIZED status
     */
    String getAccountId();

    /**
     * Gets the access token used for the connected app instance
     *
     * @return The access token or null if in NOT_INITIALIZED status
     */
    String getAccessToken();

    /**
     * Gets the phone number used in the connected app instance
     *
     * @return The phone number or null if in NOT_INITIALIZED status
     */
    String getPhoneNumber();
}
