/*
 * Drives a screen that opens web portals. Requests from showPortal and showRoute wait until SDK
 * initialization is done and the user has agreed to the terms in a dialog, then take the
 * experiment variants. They then either build a portal Intent directly or, when there is no
 * connected session, verify the session first behind a progress dialog. Results reach the UI only
 * as Event objects on one event bus, plus a LiveData flag for that dialog. Listeners for the
 * reCAPTCHA, Firebase phone-auth and custom-tabs services are registered in the constructor, and
 * onCleared removes them and cancels pending loads, so the two must stay paired.
 */
package com.brivirex.sdk.activities;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.brivirex.sdk.AppConnectStatus;
import com.brivirex.sdk.experiments.ExperimentsVariants;
import com.brivirex.sdk.experiments.ExperimentsVariantsManager;
import com.brivirex.sdk.impl.AppConnectManagerImpl;
import com.brivirex.sdk.internal.completion.AuthCompletion;
import com.brivirex.sdk.internal.combine.DelayedCall;
import com.brivirex.sdk.internal.common.ViewModelEventBus;
import com.brivirex.sdk.internal.model.AppConnectState;
import com.brivirex.sdk.internal.async.PortalResult;
import com.brivirex.sdk.internal.events.EventBus;
import com.brivirex.sdk.internal.core.CrashReporter;
import com.brivirex.sdk.internal.core.FlowManager;
import com.brivirex.sdk.internal.initialization.Presenter;
import com.brivirex.sdk.internal.initialization.SdkInitializationManager;
import com.brivirex.sdk.internal.optional.Optional;
import com.brivirex.sdk.internal.portalflow.PortalVerificationObserver;
import com.brivirex.sdk.internal.async.Call;
import com.brivirex.sdk.internal.session.SessionManager;
import com.brivirex.sdk.internal.result.ApiResult;
import com.brivirex.sdk.internal.subscription.SubscriptionBag;
import com.brivirex.sdk.internal.schedulers.Schedulers;
import com.brivirex.sdk.internal.verification.VerificationResult;
import com.brivirex.sdk.portal.CustomTabsPresenter;
import com.brivirex.sdk.portal.FirebasePhoneAuthPortalService;
import com.brivirex.sdk.portal.PortalIntent;
import com.brivirex.sdk.portal.RecaptchaPortalService;
import com.brivirex.sdk.repositories.PortalIntentBuilderRepository;
import com.brivirex.sdk.repositories.SdkKeyValueInternalRepository;
import com.brivirex.sdk.repositories.UserIdRepositoryImpl;
import com.brivirex.sdk.utils.Logger;

/**
 * Built by Factory, which holds the same dependencies; every field is final and is set once,
 * either by its initializer or in the constructor.
 */
public final class CandlestickSdkActivityViewModel extends ViewModel {

  public static final int DEFAULT_VALUE = 0;

  @NonNull
  public final Arguments arguments;
  @NonNull
  public final Logger logger;
  @NonNull
  public final ExperimentsVariantsManager experimentsVariantsManager;
  @NonNull
  public final SessionManager sessionManager;
  @NonNull
  public final CrashReporter eventsManager;
  @NonNull
  public final AppConnectManagerImpl appConnectManager;
  @NonNull
  public final PortalIntentBuilderRepository portalIntentBuilderRepository;
  @NonNull
  public final SdkInitializationManager sdkInitializationManager;
  @NonNull
  public final UserIdRepositoryImpl userIdRepository;
  @NonNull
  public final SubscriptionBag disposables = new SubscriptionBag();
  @NonNull
  public final Presenter presenter;
  @NonNull
  public final CustomTabsPresenter customTabsPresenter;
  @NonNull
  public final RecaptchaPortalService recaptchaPortalService;
  @NonNull
  public final FirebasePhoneAuthPortalService firebasePhoneAuthPortalService;

  /**
   * Turns each URI from the custom-tabs presenter into a PresentCustomTabs event. It is registered
   * in the constructor and removed in onCleared.
   */
  @NonNull
  public final CustomTabsPresenter.Listener customTabsListener = uri -> {
    CandlestickSdkActivityViewModel.this.presentCustomTabs(uri);
  };

  private void presentCustomTabs(@NonNull final Uri uri) {
    mutableEventBus.dispatch(new CandlestickSdkActivityViewModel.Event.PresentCustomTabs(uri));
  }

  @NonNull
  public final FlowManager flowManager;

  /**
   * Handles a reCAPTCHA request by putting the challenge id into a RE_CAPTCHA portal Intent and
   * sending it as NavigateToRecaptcha. Unlike loadPortal, this goes straight to navigation,
   * without the terms gate, the variants wait or session verification.
   */
  @NonNull
  private final RecaptchaPortalService.Listener recaptchaListener = new RecaptchaPortalService.Listener() {
    @Override
    public void onShowRecaptcha(@NonNull final String reCaptchaChallengeId) {
      final PortalIntent portalIntent = portalIntentBuilderRepository.builder()
          .setPortalType(PortalIntent.PortalType.RE_CAPTCHA)
          .setReCaptchaChallengeId(reCaptchaChallengeId)
          .setPath("/recaptcha.html")
          .build();

      CandlestickSdkActivityViewModel.this.mutableEventBus.dispatch(
          new CandlestickSdkActivityViewModel.Event.NavigateToRecaptcha(portalIntent.intent)
      );
    }
  };

  /**
   * Follows the same pattern as the reCAPTCHA listener: the nonce hash and phone number go into a
   * FIREBASE_PHONE_AUTH portal Intent sent as NavigateToFirebasePhoneAuth, again without the terms
   * gate or verification.
   */
  @NonNull
  private final FirebasePhoneAuthPortalService.Listener firebaseListener = new FirebasePhoneAuthPortalService.Listener() {
    @Override
    public void onShowFirebasePhoneAuth(@NonNull final String firebaseAuthNonceHash,
                                        @NonNull final String firebaseAuthPhoneNumber) {

      final PortalIntent portalIntent = portalIntentBuilderRepository.builder()
          .setPortalType(PortalIntent.PortalType.FIREBASE_PHONE_AUTH)
          .setFirebaseAuthNonceHash(firebaseAuthNonceHash)
          .setFirebaseAuthPhoneNumber(firebaseAuthPhoneNumber)
          .setPath("/earnings/auth/fb/phone-confirmation")
          .build();

      CandlestickSdkActivityViewModel.this.mutableEventBus.dispatch(
          new CandlestickSdkActivityViewModel.Event.NavigateToFirebasePhoneAuth(portalIntent.intent)
      );
    }
  };

  public CandlestickSdkActivityViewModel(@NonNull final CandlestickSdkActivityViewModel.Arguments arguments,
                                         @NonNull final Logger logger,
                                         @NonNull final ExperimentsVariantsManager experimentsVariantsManager,
                                         @NonNull final SessionManager sessionManager,
                                         @NonNull final CrashReporter eventsManager,
                                         @NonNull final AppConnectManagerImpl appConnectManager,
                                         @NonNull final PortalIntentBuilderRepository portalIntentBuilderRepository,
                                         @NonNull final SdkInitializationManager sdkInitializationManager,
                                         @NonNull final UserIdRepositoryImpl userIdRepository,
                                         @NonNull final Presenter presenter,
                                         @NonNull final CustomTabsPresenter customTabsPresenter,
                                         @NonNull final RecaptchaPortalService recaptchaPortalService,
                                         @NonNull final FirebasePhoneAuthPortalService firebasePhoneAuthPortalService,
                                         @NonNull final SdkKeyValueInternalRepository keyValueRepository,
                                         @NonNull final FlowManager flowManager) {
    this.arguments = arguments;
    this.logger = logger;
    this.experimentsVariantsManager = experimentsVariantsManager;
    this.sessionManager = sessionManager;
    this.eventsManager = eventsManager;
    this.appConnectManager = appConnectManager;
    this.portalIntentBuilderRepository = portalIntentBuilderRepository;
    this.sdkInitializationManager = sdkInitializationManager;
    this.userIdRepository = userIdRepository;
    this.presenter = presenter;
    this.customTabsPresenter = customTabsPresenter;
    this.recaptchaPortalService = recaptchaPortalService;
    this.firebasePhoneAuthPortalService = firebasePhoneAuthPortalService;
    this.flowManager = flowManager;

    // The listener fields and mutableEventBus are already set here, because Java runs field
    // initializers before the constructor body, so a callback that arrives at once can still
    // dispatch. onCleared undoes these four steps in reverse order.
    this.presenter.attach();
    this.customTabsPresenter.setListener(customTabsListener);

    this.recaptchaPortalService.setListener(recaptchaListener);
    this.firebasePhoneAuthPortalService.setListener(firebaseListener);
  }

  /**
   * Completed by userAgreedWithTosAndPp, when the user agrees in the dialog.
   */
  public final AuthCompletion tosAgreementState = AuthCompletion.create();

  /**
   * Base of the one-shot UI commands sent through mutableEventBus. It has no fields, so receivers
   * tell commands apart by subclass, and the commands that open screens carry a ready Intent or
   * Uri.
   */
  public static class Event {

    public static final class NavigateToFirebasePhoneAuth extends Event {
      @NonNull
      public final Intent intent;

      public NavigateToFirebasePhoneAuth(@NonNull final Intent intent) {
        this.intent = intent;
      }
    }

    /**
     * Sent by dispatchPortalRoute when the session is already connected; the Intent carries the
     * access token, user id and experiment info.
     */
    public static final class NavigateToPortal extends Event {
      @NonNull
      public final Intent intent;

      public NavigateToPortal(@NonNull final Intent intent) {
        this.intent = intent;
      }
    }

    public static final class NavigateToRecaptcha extends Event {

      @NonNull
      public final Intent intent;

      public NavigateToRecaptcha(@NonNull final Intent intent) {
        this.intent = intent;
      }
    }

    /**
     * Sent by loadPortal for each load started before agreement; the answer comes back through
     * userAgreedWithTosAndPp.
     */
    public static final class ShowTosAndPpDialog extends Event {
    }

    public static final class Dismiss extends Event {
    }

    public static final class NavigateToFlowPortal extends Event {
      @NonNull
      public final Intent intent;

      public NavigateToFlowPortal(final Intent intent) {
        this.intent = intent;
      }
    }

    public static final class PresentCustomTabs extends Event {
      @NonNull
      public final Uri uri;

      public PresentCustomTabs(@NonNull Uri uri) {
        this.uri = uri;
      }
    }
  }

  /**
   * Starts false. It is set true only when routing has to verify the session, and set false again
   * by onVerificationFinished.
   */
  @NonNull
  public final MutableLiveData<Boolean> appVerificationProgressDialogVisibility =
      new MutableLiveData<>(false);

  /**
   * The same object as the mutable field, typed as LiveData so observers get a read-only
   * reference.
   */
  @NonNull
  public final LiveData<Boolean> appVerificationProgressDialogVisibilityLiveData = appVerificationProgressDialogVisibility;

  /**
   * Every event in this class goes out through this one bus; eventBus below exposes the same
   * instance under the ViewModelEventBus type.
   */
  @NonNull
  public final EventBus<Event> mutableEventBus = new EventBus<>();
  @NonNull
  public final ViewModelEventBus<Event> eventBus = mutableEventBus;

  /**
   * Subscriptions are cleared first, so a pending loadPortal chain cannot route after clearing.
   * Listeners are unregistered next, so the services stop calling into this ViewModel. The
   * presenter is detached last, reversing the constructor's order.
   */
  @Override
  public void onCleared() {
    super.onCleared();
    disposables.clear();
    firebasePhoneAuthPortalService.setListener(null);
    recaptchaPortalService.setListener(null);
    customTabsPresenter.setListener(null);

    this.presenter.detach();
  }

  /**
   * Loads a portal for the user id the repository holds at the moment of the call, using the
   * timeout flag from Arguments. The remote location name and Uri are passed on into the Intent.
   */
  public void showPortal(@NonNull final PortalIntent.PortalType portalType,
                         @NonNull final String path,
                         @Nullable final String query,
                         @NonNull final String remoteLocationName,
                         @NonNull final Uri remoteLocationUri,
                         @NonNull String earningsTriggerName) {

    loadPortal(portalType, path, query, userIdRepository.getUserId(),
        earningsTriggerName, remoteLocationName,
        remoteLocationUri, arguments.shouldApplyEmbeddedPortalTimeout);
  }

  /**
   * Deep-link entry point: always a FORM_SHEET portal with the trigger name "deeplink" and no
   * remote location, otherwise following the same route as showPortal.
   */
  public void showRoute(@NonNull final String path,
                        @Nullable final String query) {
    loadPortal(PortalIntent.PortalType.FORM_SHEET, path, query, userIdRepository.getUserId(),
        "deeplink", null, null, arguments.shouldApplyEmbeddedPortalTimeout);
  }

  /**
   * The only call that completes this state, which the gate in loadPortal waits on.
   */
  public void userAgreedWithTosAndPp() {
    tosAgreementState.complete();
  }

  /**
   * Each call sends its own dialog event, when agreement is still pending, and holds its own
   * subscription. Two early calls therefore show the dialog twice and keep two loads waiting.
   */
  public final void loadPortal(
      @NonNull final PortalIntent.PortalType portalType,
      @NonNull final String path,
      @Nullable final String query,
      @NonNull final String userId,
      @NonNull final String earningsTriggerName,
      @Nullable final String remoteLocationName,
      @Nullable final Uri remoteLocationUri,
      boolean shouldApplyEmbeddedPortalTimeout
  ) {

    // Until the user agreed in this screen, the dialog asks for it and the load waits.
    if (tosAgreementState.observers.get() != AuthCompletion.TERMINATED) {
      mutableEventBus.dispatch(new Event.ShowTosAndPpDialog());
    }

    // Orders the two waits: initialization first, then the user's agreement.
    final PortalResult initializedAndTosAgreed =
        sdkInitializationManager.initialized.andThen(tosAgreementState);

    Call<Optional<ExperimentsVariants>> experimentsVariantsSingle =
        experimentsVariantsManager.getExperimentsVariantsSingle();

    // A null variants call fails here, synchronously in the caller, after the dialog event may
    // already have been sent and before anything is subscribed.
    if (experimentsVariantsSingle == null) {
      throw new NullPointerException("next is null");
    }

    // The variants call is combined with the gate by DelayedCall, and the result is handled on the
    // main thread because routing calls LiveData.setValue, which Android allows only there.
    ApiResult subscription =
        new DelayedCall<>(experimentsVariantsSingle, initializedAndTosAgreed)
            .observeOn(Schedulers.mainThread())
            .subscribe(variantsOptional -> {
              routeToPortal(portalType, userId, earningsTriggerName,
                  remoteLocationName, remoteLocationUri, path, query, shouldApplyEmbeddedPortalTimeout,
                  variantsOptional);
            });

    // Kept in disposables so that onCleared can cancel a load still waiting on the gate.
    disposables.add(subscription);
  }

  /**
   * Passes every argument on unchanged to dispatchPortalRoute.
   */
  private void routeToPortal(@NonNull final PortalIntent.PortalType portalType,
                             @NonNull final String userId,
                             @NonNull final String earningsTriggerName,
                             @Nullable final String remoteLocationName,
                             @Nullable final Uri remoteLocationUri,
                             @NonNull final String path,
                             @Nullable final String query, boolean shouldApplyEmbeddedPortalTimeout,
                             @NonNull final Optional variantsOptional) throws Exception {

    this.dispatchPortalRoute(
        portalType,
        userId,
        earningsTriggerName,
        remoteLocationName,
        remoteLocationUri,
        path, query, shouldApplyEmbeddedPortalTimeout, variantsOptional);
  }

  /**
   * portalType must be non-null, because a switch on a null enum throws NullPointerException.
   * Example: with status CONNECTED and a non-null path, the Intent is built at once and
   * NavigateToPortal is sent. With any other status, or a null path, the progress dialog is shown
   * and the session is verified instead.
   */
  public final void dispatchPortalRoute(
      PortalIntent.PortalType portalType,
      String userId,
      @NonNull String earningsTriggerName,
      @Nullable String location,
      @Nullable Uri remoteLocationUri,
      @NonNull String path,
      @Nullable String query,
      boolean shouldApplyEmbeddedPortalTimeout,
      @NonNull Optional variantsOptional) {

    // An empty variants result ends routing silently: nothing is tracked, no dialog appears and no
    // event is sent.
    if (variantsOptional.isEmpty()) {
      return;
    }

    // Only the three flow types record a flow start; every other portal type passes the switch
    // without tracking.
    switch (portalType) {
      case CONSENT_FLOW:
      case SUBSEQUENT_FLOW:
      case SIGN_UP_FLOW:
        eventsManager.trackFlowStart(
            userId,
            earningsTriggerName,
            variantsOptional
        );
        break;
    }

    // The raw Optional is cast unchecked; a value of another type would throw ClassCastException
    // here.
    final ExperimentsVariants experimentsVariants =
        (ExperimentsVariants) variantsOptional.get();

    // Read once: its status picks the branch, and when connected its access token becomes the
    // Intent's JWT.
    final AppConnectState appConnectState = appConnectManager.getState();

    if (path == null || appConnectState.getStatus() != AppConnectStatus.CONNECTED) {
      // Verify the session first; the progress dialog stays visible until verification ends.
      appVerificationProgressDialogVisibility.setValue(true);

      // doOnResult receives both the result and the throwable, so the dialog is hidden on success
      // and on error alike. Observing on the main thread keeps setValue legal.
      // PortalVerificationObserver is handed this ViewModel and every routing input.
      sessionManager.verify(userId)
          .observeOn(Schedulers.mainThread())
          .doOnResult((result, throwable) -> onVerificationFinished(result, throwable))
          .subscribe(new PortalVerificationObserver(this, portalType,
              experimentsVariants, userId,
              earningsTriggerName, location, remoteLocationUri, path, query, shouldApplyEmbeddedPortalTimeout));
    } else {
      // Connected branch: the routing inputs plus the token, user id and experiment settings all
      // go into one portal Intent.
      final Intent intent = portalIntentBuilderRepository.builder()
          .setEarningsTriggerName(earningsTriggerName)
          .setPortalType(portalType)
          .setPath(path)
          .setQuery(query)
          .setJwt(appConnectState.getAccessToken())
          .setUserId(userId)
          .setExperimentsInfo(experimentsVariants.getExperiments())
          .setIsRemotePortalAllowed(experimentsVariants.isRemotePortalAllowed())
          .setRemoteLocationName(location)
          .setRemoteLocationUri(remoteLocationUri)
          .setShouldApplyEmbeddedTimeout(shouldApplyEmbeddedPortalTimeout)
          .build()
          .intent;

      mutableEventBus.dispatch(new Event.NavigateToPortal(intent));
    }
  }

  /**
   * Only hides the progress dialog; the result and the error are not inspected here.
   */
  private void onVerificationFinished(VerificationResult result,
                                   Throwable throwable) throws Exception {
    appVerificationProgressDialogVisibility.setValue(false);
  }

  /**
   * Holds the dependencies so that ViewModelProvider can build the ViewModel on demand; each
   * create call passes these same instances.
   */
  public static final class Factory implements ViewModelProvider.Factory {

    @NonNull
    public final Arguments arguments;
    @NonNull
    public final Logger logger;
    @NonNull
    public final ExperimentsVariantsManager experimentsVariantsManager;
    @NonNull
    public final SessionManager sessionManager;
    @NonNull
    public final CrashReporter eventsManager;
    @NonNull
    public final AppConnectManagerImpl appConnectManager;
    @NonNull
    public final PortalIntentBuilderRepository portalIntentBuilderRepository;
    @NonNull
    public final SdkInitializationManager sdkInitializationManager;
    @NonNull
    public final UserIdRepositoryImpl userIdRepository;
    @NonNull
    public final Presenter presenter;
    @NonNull
    public final CustomTabsPresenter customTabsPresenter;
    @NonNull
    public final RecaptchaPortalService recaptchaPortalService;
    @NonNull
    public final FirebasePhoneAuthPortalService firebasePhoneAuthPortalService;
    @NonNull
    public final SdkKeyValueInternalRepository keyValueRepository;
    @NonNull
    public final FlowManager flowManager;

    public Factory(@NonNull final CandlestickSdkActivityViewModel.Arguments arguments,
                   @NonNull final Logger logger,
                   @NonNull final ExperimentsVariantsManager experimentsVariantsManager,
                   @NonNull final SessionManager sessionManager,
                   @NonNull final CrashReporter eventsManager,
                   @NonNull final AppConnectManagerImpl appConnectManager,
                   @NonNull final PortalIntentBuilderRepository portalIntentBuilderRepository,
                   @NonNull final SdkInitializationManager sdkInitializationManager,
                   @NonNull final UserIdRepositoryImpl userIdRepository,
                   @NonNull final Presenter presenter,
                   @NonNull final CustomTabsPresenter customTabsPresenter,
                   @NonNull final RecaptchaPortalService recaptchaPortalService,
                   @NonNull final FirebasePhoneAuthPortalService firebasePhoneAuthPortalService,
                   @NonNull final SdkKeyValueInternalRepository keyValueRepository,
                   @NonNull final FlowManager flowManager) {
      this.arguments = arguments;
      this.logger = logger;
      this.experimentsVariantsManager = experimentsVariantsManager;
      this.sessionManager = sessionManager;
      this.eventsManager = eventsManager;
      this.appConnectManager = appConnectManager;
      this.portalIntentBuilderRepository = portalIntentBuilderRepository;
      this.sdkInitializationManager = sdkInitializationManager;
      this.userIdRepository = userIdRepository;
      this.presenter = presenter;
      this.customTabsPresenter = customTabsPresenter;
      this.recaptchaPortalService = recaptchaPortalService;
      this.firebasePhoneAuthPortalService = firebasePhoneAuthPortalService;
      this.keyValueRepository = keyValueRepository;
      this.flowManager = flowManager;
    }

    /**
     * modelClass is not checked: every request gets a new CandlestickSdkActivityViewModel. Because
     * the cast to T is unchecked, a mismatch only shows as a ClassCastException where the caller
     * uses the result.
     */
    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull final Class<T> modelClass) {
      return (T) new CandlestickSdkActivityViewModel(
          arguments,
          logger,
          experimentsVariantsManager,
          sessionManager,
          eventsManager,
          appConnectManager,
          portalIntentBuilderRepository,
          sdkInitializationManager,
          userIdRepository,
          presenter,
          customTabsPresenter,
          recaptchaPortalService,
          firebasePhoneAuthPortalService,
          keyValueRepository,
          flowManager);
    }
  }

  /**
   * Launch options; its single flag reaches every load from showPortal and showRoute as
   * shouldApplyEmbeddedPortalTimeout.
   */
  public static final class Arguments {
    public final boolean shouldApplyEmbeddedPortalTimeout;

    public Arguments(boolean shouldApplyEmbeddedPortalTimeout) {
      this.shouldApplyEmbeddedPortalTimeout = shouldApplyEmbeddedPortalTimeout;
    }
  }
}
