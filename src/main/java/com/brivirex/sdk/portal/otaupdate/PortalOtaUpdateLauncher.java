/*
 * Starts a portal update check, either directly or through a scheduled job.
 */
package com.brivirex.sdk.portal.otaupdate;

public interface PortalOtaUpdateLauncher {

    void updatePortalIfRequired();
}
