/*
 * Starts a non-forced portal download straight on the service; the returned result is dropped, and
 * the work runs on the service's own executor.
 */
package com.brivirex.sdk.portal.otaupdate;

public class PortalOtaUpdateLauncherBaseImpl implements PortalOtaUpdateLauncher {

    public final PortalOtaUpdateService service;

    public PortalOtaUpdateLauncherBaseImpl(PortalOtaUpdateService service) {
        this.service = service;
    }

    @Override
    public void updatePortalIfRequired() {
        service.downloadLatestVersionIfRequired(false);
    }
}
