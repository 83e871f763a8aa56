/*
 * Hosts the SDK's portal screens in one fragment container. Launch Intents become view-model
 * commands, and view-model events become fragment transactions, Custom Tabs launches or finishing
 * the activity. On a fresh create it reads EXTRA_COMMAND: show-route needs EXTRA_PATH, and
 * show-portal also needs a portal type and may carry query, remote location and trigger extras.
 * onNewIntent handles only show-route. Portal fragments signal dismissal through a fragment
 * result, which pops an overlay off the back stack or closes the activity.
 */
package com.brivirex.sdk.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivirex.sdk.R;
import com.brivirex.sdk.impl.CandlestickSdkImpl;
import com.brivirex.sdk.internal.callbacks.TosAndPpAgreedListener;
import com.brivirex.sdk.internal.util.ExtraRequirements;
import com.brivirex.sdk.internal.tosandpp.TosAndPpDialogFragment;
import com.brivirex.sdk.portal.FirebasePhoneAuthPortalFragment;
import com.brivirex.sdk.portal.FlowPortalFragment;
import com.brivirex.sdk.portal.PortalFragment;
import com.brivirex.sdk.portal.PortalIntent;
import com.brivirex.sdk.portal.ProgressDialogFragment;
import com.brivirex.sdk.portal.RecaptchaPortalFragment;

import java.util.Objects;

public class CandlestickSdkActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate from the SDK container; onNewIntent and the observers rely on it being
     * set.
     */
    public CandlestickSdkActivityViewModel viewModel;

    /**
     * The Intent EXTRA string key for command
     */
    public static final String EXTRA_COMMAND = "com.brivirex.sdk.activities.CandlestickSdkActivity.EXTRA_COMMAND";

    /**
     * The command showPortal
     */
    public static final String COMMAND_SHOW_PORTAL = "show-portal";

    /**
     * The command showRoute
     */
    public static final String COMMAND_SHOW_ROUTE = "show-route";

    /**
     * The Intent EXTRA string key for the remote location name,
     * used with {@link #COMMAND_SHOW_PORTAL}
     */
    public static final String EXTRA_REMOTE_LOCATION_NAME = "com.brivirex.sdk.activities.CandlestickSdkActivity.EXTRA_REMOTE_LOCATION_NAME";

    /**
     * The Intent EXTRA string key for the remote location Uri,
     * used with {@link #COMMAND_SHOW_PORTAL}
     */
    public static final String EXTRA_REMOTE_LOCATION_URI = "com.brivirex.sdk.activities.CandlestickSdkActivity.EXTRA_REMOTE_LOCATION_URI";

    /**
     * The Intent EXTRA string key for the portal type, used with {@link #COMMAND_SHOW_PORTAL}
     */
    public static final String EXTRA_PORTAL_TYPE = "com.brivirex.sdk.activities.CandlestickSdkActivity.EXTRA_PORTAL_TYPE";

    /**
     * The Intent EXTRA string key for the trigger name, used with {@link #COMMAND_SHOW_PORTAL}
     */
    public static final String EXTRA_TRIGGER_NAME = "com.brivirex.sdk.activities.CandlestickSdkActivity.EXTRA_TRIGGER_NAME";

    /**
     * The Intent EXTRA string key for the path, used with {@link #COMMAND_SHOW_ROUTE}
     * and {@link #COMMAND_SHOW_PORTAL}
     */
    public static final String EXTRA_PATH = "com.brivirex.sdk.activities.CandlestickSdkActivity.PATH";

    /**
     * The Intent EXTRA string key for the query, used with {@link #COMMAND_SHOW_ROUTE}
     * and {@link #COMMAND_SHOW_PORTAL}
     */
    public static final String EXTRA_QUERY = "com.brivirex.sdk.activities.CandlestickSdkActivity.QUERY";

    /**
     * The fragment tag for the progress dialog fragment used to avoid creating multiple instances
     */
    private static final String PROGRESS_DIALOG_FRAGMENT_TAG = "com.brivirex.sdk.activities.CandlestickSdkActivity.PROGRESS_DIALOG_FRAGMENT_TAG";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must provide R.id.fragmentContainer, the only container into which fragments
        // are placed.
        setContentView(R.layout.activity_candlestick_sdk);

        final CandlestickSdkImpl candlestickSDK = CandlestickSdkImpl.getInstance(this);
        viewModel = candlestickSDK.getContainer()
                .createCandlestickSdkActivityViewModel(this, new CandlestickSdkActivityViewModel.Arguments(true));

        // Commands run only on a fresh start. After recreation the fragment manager restores the
        // fragments already shown, and running the command again would place them a second time.
        if (savedInstanceState == null) {

            final Intent intent = getIntent();
            final String command = intent.getStringExtra(EXTRA_COMMAND);
            // Comparing from the constant side means a missing command extra yields false instead
            // of a NullPointerException. With no known command, nothing is shown here.
            if (COMMAND_SHOW_ROUTE.equals(command)) {
                // Path goes through ExtraRequirements.require; query is read unchecked and may be
                // null.
                final String path = ExtraRequirements.require(intent.getStringExtra(EXTRA_PATH));
                final String query = intent.getStringExtra(EXTRA_QUERY);
                viewModel.showRoute(path, query);
            } else if (COMMAND_SHOW_PORTAL.equals(command)) {
                // The portal type travels as a Serializable extra and is cast back to
                // PortalIntent.PortalType. A value of another type fails the cast with
                // ClassCastException.
                final PortalIntent.PortalType portalType = ExtraRequirements
                    .require((PortalIntent.PortalType) intent.getSerializableExtra(EXTRA_PORTAL_TYPE));
                final String path = ExtraRequirements.require(intent.getStringExtra(EXTRA_PATH));
                final String query = intent.getStringExtra(EXTRA_QUERY);
                final String remoteLocationName = intent.getStringExtra(EXTRA_REMOTE_LOCATION_NAME);
                // Remote location name, Uri and trigger name are optional and are passed on as
                // null when absent.
                final Uri remoteLocationUri = intent.getParcelableExtra(EXTRA_REMOTE_LOCATION_URI);
                final String triggerName = intent.getStringExtra(EXTRA_TRIGGER_NAME);
                viewModel.showPortal(portalType, path, query, remoteLocationName, remoteLocationUri, triggerName);
            }
        }

        // Every view-model event goes to handleEvent, which maps each event class to a UI action.
        viewModel.eventBus.observe(this, this::handleEvent);

        viewModel.appVerificationProgressDialogVisibilityLiveData.observe(this, this::updateProgressDialog);

        // Any fragment result posted under this key goes to handlePortalDismiss. The key string
        // has to equal the one the sender uses, and with the activity as lifecycle owner, results
        // are delivered only while it is started.
        getSupportFragmentManager().setFragmentResultListener("com.brivirex.sdk.portal.PortalFragment.REQUEST_KEY_DISMISS",
                                                              this,
                                                              this::handlePortalDismiss);
    }

    /**
     * A running instance honours only show-route, so a show-portal command arriving here is
     * ignored and the current portal stays. The new Intent is not passed to setIntent, so
     * getIntent still returns the launch Intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final String command = intent.getStringExtra(EXTRA_COMMAND);
        if (COMMAND_SHOW_ROUTE.equals(command)) {
            final String path = ExtraRequirements.require(intent.getStringExtra(EXTRA_PATH));
            final String query = intent.getStringExtra(EXTRA_QUERY);
            viewModel.showRoute(path, query);
        }
    }

    /**
     * Dispatches on the event's concrete class; an event type not listed here is ignored.
     */
    private void handleEvent(CandlestickSdkActivityViewModel.Event event) {
        if (event instanceof CandlestickSdkActivityViewModel.Event.NavigateToPortal) {
            final CandlestickSdkActivityViewModel.Event.NavigateToPortal navigateToPortalEvent =
                (CandlestickSdkActivityViewModel.Event.NavigateToPortal) event;
            final Fragment portalFragment = PortalFragment.instantiate(navigateToPortalEvent.intent);
            // replace swaps out whatever fills the container without adding a back stack entry. A
            // later dismissal therefore sees an empty back stack and finishes the activity.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, portalFragment)
                .commit();
        } else if (event instanceof CandlestickSdkActivityViewModel.Event.NavigateToFlowPortal) {
            final CandlestickSdkActivityViewModel.Event.NavigateToFlowPortal navigateToFlowPortalEvent =
                (CandlestickSdkActivityViewModel.Event.NavigateToFlowPortal) event;
            final Fragment flowPortalFragment = FlowPortalFragment.instantiate(navigateToFlowPortalEvent.intent);
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, flowPortalFragment)
                .commit();
        } else if (event instanceof CandlestickSdkActivityViewModel.Event.PresentCustomTabs) {
            final Uri uri = ((CandlestickSdkActivityViewModel.Event.PresentCustomTabs) event).uri;
            // Sharing is turned off and the URL bar never hides.
            // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the browser page out of the recents list.
            final Intent customTabsIntent = new CustomTabsIntent.Builder()
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .setUrlBarHidingEnabled(false)
                .build()
                .intent;
            customTabsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            customTabsIntent.setData(uri);
            this.startActivity(customTabsIntent);
        } else if (event instanceof CandlestickSdkActivityViewModel.Event.Dismiss) {
            // Closes the whole activity, including any overlay fragments still on the back stack.
            finish();
        } else if (event instanceof CandlestickSdkActivityViewModel.Event.NavigateToRecaptcha) {
            final Fragment recaptchaFragment = RecaptchaPortalFragment
                .instantiate(((CandlestickSdkActivityViewModel.Event.NavigateToRecaptcha) event).intent);
            // Recaptcha is added on top of the current portal with a back stack entry, so
            // handlePortalDismiss pops it and reveals the portal underneath instead of finishing.
            // Firebase phone auth below follows the same pattern.
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentContainer, recaptchaFragment)
                .addToBackStack(null)
                .commit();
        } else if (event instanceof CandlestickSdkActivityViewModel.Event.NavigateToFirebasePhoneAuth) {
            final Fragment firebasePhoneAuthFragment = FirebasePhoneAuthPortalFragment
                .instantiate(((CandlestickSdkActivityViewModel.Event.NavigateToFirebasePhoneAuth) event).intent);
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentContainer, firebasePhoneAuthFragment)
                .addToBackStack(null)
                .commit();
        } else if (event instanceof CandlestickSdkActivityViewModel.Event.ShowTosAndPpDialog) {
            final DialogFragment tosAndPpDialog = new TosAndPpDialogFragment();
            // Not cancelable, so a back press or an outside touch cannot close it without a
            // choice.
            tosAndPpDialog.setCancelable(false);
            tosAndPpDialog.show(getSupportFragmentManager(), TosAndPpDialogFragment.TAG);

            // A later result is still delivered even though show commits asynchronously.
            // Registering again under the same key replaces the earlier listener.
            getSupportFragmentManager().setFragmentResultListener("com.brivirex.sdk.internal.tosandpp.TosAndPpDialogFragment.AGREED",
                                                                  this,
                                                                  new TosAndPpAgreedListener(this));
        }
    }

    /**
     * The bundle must carry a PortalType under the result key, or requireNonNull throws.
     */
    private void handlePortalDismiss(@NonNull final String requestKey,
                                     @NonNull final Bundle bundle) {
        final PortalIntent.PortalType portalType =
            Objects.requireNonNull((PortalIntent.PortalType) bundle.getSerializable("com.brivirex.sdk.portal.PortalFragment.FRAGMENT_RESULT_KEY_PORTAL_TYPE"));

        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Execute due transactions before checking back stack count
        supportFragmentManager.executePendingTransactions();

        // Example: a recaptcha overlay added with addToBackStack gives a count of 1, so its
        // dismissal pops back to the portal. A portal placed by replace leaves the count at 0, so
        // its dismissal finishes the activity.
        if (supportFragmentManager.getBackStackEntryCount() > 0) {
            // Only pop the BackStack if we had one
            supportFragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Works as an idempotent toggle: the tag keeps at most one progress dialog alive. Repeated
     * true values do not stack dialogs, and false with no dialog showing does nothing.
     */
    public final void updateProgressDialog(boolean shouldBeVisible) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Execute due transactions before looking for the fragment
        fragmentManager.executePendingTransactions();
        // Without the pending transactions executed first, a dialog shown just before would not be
        // found yet and a second one would be created.
        final ProgressDialogFragment existingProgressDialogFragment = (ProgressDialogFragment) fragmentManager.findFragmentByTag(PROGRESS_DIALOG_FRAGMENT_TAG);

        if (shouldBeVisible && existingProgressDialogFragment == null) {
            final DialogFragment progressDialogFragment = ProgressDialogFragment.instantiate();
            progressDialogFragment.show(fragmentManager, PROGRESS_DIALOG_FRAGMENT_TAG);
        } else if (!shouldBeVisible && existingProgressDialogFragment != null) {
            existingProgressDialogFragment.dismiss();
        }
    }
}
