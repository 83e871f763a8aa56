/*
 * Shows a spinner dialog with the app-verification message that the user cannot dismiss. The
 * fragment and its dialog are both non-cancelable, and pressing back finishes the hosting activity
 * instead of closing the dialog.
 */
package com.brivirex.sdk.portal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.brivirex.sdk.R;

public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment instantiate() {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        // Non-cancelable at the fragment level too, so neither back nor an outside touch dismisses
        // it through DialogFragment.
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Context context = requireContext();
        final ProgressDialog progressDialog =
                new ProgressDialog(context) {
                    // Pressing back closes the hosting activity.
                    @Override
                    public final void onBackPressed() {
                        requireActivity().finish();
                    }
                };

        progressDialog.setCancelable(false);
        // Together with setCancelable(false) on the dialog, the overridden onBackPressed is the
        // only way out, and it closes the activity.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Indeterminate spinner, since no progress value is ever set.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.verifying_app));
        return progressDialog;
    }
}
