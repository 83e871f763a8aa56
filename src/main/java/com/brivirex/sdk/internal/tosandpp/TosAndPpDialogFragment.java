package com.brivirex.sdk.internal.tosandpp;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.internal.tos.TosAndPrivacyPolicyViewModel;

/**
 * Asks the user to agree with the Terms of Service and the Privacy Policy. Its two links open the
 * documents and leave the dialog up; agreeing sets the {@link #REQUEST_KEY_AGREED} fragment result
 * and closes it.
 */
public final class TosAndPpDialogFragment extends DialogFragment {

    public static final String TAG = "com.brivirex.sdk.internal.tosandpp.TosAndPpDialogFragment";

    /** Fragment result key set when the user agrees; CandlestickSdkActivity listens for it. */
    public static final String REQUEST_KEY_AGREED = TAG + ".AGREED";

    public TosAndPrivacyPolicyViewModel viewModel;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        viewModel = CandlestickSdkImpl.getInstance(requireContext())
                .getContainer()
                .createTosAndPrivacyPolicyDialogFragmentViewModel(this);

        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Terms of Service and Privacy Policy")
                .setMessage("To continue, please agree with the Terms of Service and the Privacy Policy.")
                .setPositiveButton("Agree", null)
                .setNeutralButton("Terms of Service", null)
                .setNegativeButton("Privacy Policy", null)
                .create();
        // The buttons are wired once shown, so the two links do not close the dialog.
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> agree());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> viewModel.openTermsOfService());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> viewModel.openPrivacyPolicy());
        });
        return dialog;
    }

    private void agree() {
        getParentFragmentManager().setFragmentResult(REQUEST_KEY_AGREED, new Bundle());
        dismiss();
    }
}
