package com.brivirex.sdk.experiments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivirex.sdk.portal.PortalCloseButtonStyle;

import org.json.JSONObject;

/**
 * The experiment variants of this installation: the experiments JSON handed to the portal,
 * whether the remote portal may be loaded and the consent flow is available, and the close button
 * style (null: the default).
 */
public final class ExperimentsVariants {
    @NonNull private final JSONObject experiments;
    private final boolean remotePortalAllowed;
    private final boolean consentFlowAvailable;
    @Nullable private final PortalCloseButtonStyle portalCloseButtonStyle;

    public ExperimentsVariants(@NonNull JSONObject experiments,
                               boolean remotePortalAllowed,
                               boolean consentFlowAvailable,
                               @Nullable PortalCloseButtonStyle portalCloseButtonStyle) {
        this.experiments = experiments;
        this.remotePortalAllowed = remotePortalAllowed;
        this.consentFlowAvailable = consentFlowAvailable;
        this.portalCloseButtonStyle = portalCloseButtonStyle;
    }

    /**
     * Reads {"experiments":{...},"isRemotePortalAllowed":bool,"isConsentFlowAvailable":bool,
     * "portalCloseButtonStyle":{...}}. Missing experiments are empty, a missing flag is true, and a
     * missing or unreadable style is null.
     */
    @NonNull
    public static ExperimentsVariants fromJson(@NonNull JSONObject json) {
        JSONObject experiments = json.optJSONObject("experiments");
        JSONObject style = json.optJSONObject("portalCloseButtonStyle");
        return new ExperimentsVariants(
                experiments != null ? experiments : new JSONObject(),
                json.optBoolean("isRemotePortalAllowed", true),
                json.optBoolean("isConsentFlowAvailable", true),
                style != null ? PortalCloseButtonStyle.fromJsonObject(style) : null);
    }

    @NonNull
    public JSONObject getExperiments() {
        return experiments;
    }

    public boolean isRemotePortalAllowed() {
        return remotePortalAllowed;
    }

    public boolean isConsentFlowAvailable() {
        return consentFlowAvailable;
    }

    @Nullable
    public PortalCloseButtonStyle getPortalCloseButtonStyle() {
        return portalCloseButtonStyle;
    }
}
