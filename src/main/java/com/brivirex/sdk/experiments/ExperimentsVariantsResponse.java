/*
 * Wraps the experiments API's JSON answer. fromJson passes the whole object to
 * ExperimentsVariants.fromJson, so the variants are read from the top level of the response, with
 * that method's defaults for missing keys.
 */
package com.brivirex.sdk.experiments;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/** The experiments API's answer: the installation's {@link ExperimentsVariants}. */
public final class ExperimentsVariantsResponse {
    @NonNull private final ExperimentsVariants variants;

    public ExperimentsVariantsResponse(@NonNull ExperimentsVariants variants) {
        this.variants = variants;
    }

    @NonNull
    public static ExperimentsVariantsResponse fromJson(@NonNull JSONObject json) {
        return new ExperimentsVariantsResponse(ExperimentsVariants.fromJson(json));
    }

    @NonNull
    public ExperimentsVariants getVariants() {
        return variants;
    }
}
