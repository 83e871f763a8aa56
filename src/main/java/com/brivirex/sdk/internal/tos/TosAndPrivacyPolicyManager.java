package com.brivirex.sdk.internal.tos;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.brivirex.sdk.internal.common.ActivityHelper;

/** Opens the Terms of Service and the Privacy Policy the user is asked to agree with. */
public final class TosAndPrivacyPolicyManager {

    public static final Uri TERMS_OF_SERVICE_URI = Uri.parse("https://portal-sdk.vendor.example/terms-of-service");
    public static final Uri PRIVACY_POLICY_URI = Uri.parse("https://portal-sdk.vendor.example/privacy-policy");

    @NonNull public final ActivityHelper activityHelper;

    public TosAndPrivacyPolicyManager(@NonNull Context context, @NonNull ActivityHelper activityHelper) {
        this.activityHelper = activityHelper;
    }

    /** @return false when no app could open it */
    public boolean openTermsOfService() {
        return activityHelper.openUrl(TERMS_OF_SERVICE_URI);
    }

    /** @return false when no app could open it */
    public boolean openPrivacyPolicy() {
        return activityHelper.openUrl(PRIVACY_POLICY_URI);
    }
}
