/*
 * Sits between an entitlement form view and the entitlement manager and outlives the view:
 * attachView hooks a view up, detachView lets it go, and the callbacks check that a view is still
 * attached before touching it. attachView fills the form from the kiosk configuration and the
 * connection, then follows the manager's login state on the main thread to switch between loading,
 * signed in and the sign-in form. Login runs on the io scheduler and logout through the manager's
 * own call; both report back on the main thread and refresh the kiosk manager afterwards.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement;

import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.commons.connectivity.ConnectivityListener;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.commons.connectivity.NetworkType;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.di.EventBus;
import com.raltalor.purple.android.issues.IssueContentManager;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager.LoginState;
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager;
import com.raltalor.purple.android.kiosk.purple.KioskFragmentFactory;
import com.raltalor.purple.android.kiosk.purple.ga.event.login.LoginSuccessEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Drives an entitlement form: sets it up from the kiosk's configuration, follows the sign-in state
 * and the connection, signs in with the entered name and password and signs out through the
 * {@link EntitlementManager}. After a sign-in the kiosk is synced again, so the purchases are
 * rebuilt with the entitlement; a sign-out forgets them.
 */
public abstract class BaseEntitlementPresenter<V extends EntitlementView> implements ConnectivityListener {

    private static final Logger logger = LoggerFactory.getLogger(BaseEntitlementPresenter.class);

    protected V view;
    protected final KioskConfigurationManager configuration;
    protected final EntitlementManager entitlementManager;
    /** The sign-in state, as the entitlement manager keeps it. */
    protected final EntitlementManager loginStatus;
    /** The local session, as the entitlement manager keeps it. */
    protected final EntitlementManager sessionManager;
    protected final KioskPurchasesManager purchasesManager;
    protected final ConnectivityMonitor connectivityMonitor;
    protected final EventBus eventBus;
    private final KioskManagerImpl kioskManager;
    private final CompositeDisposable disposables = new CompositeDisposable();

    protected BaseEntitlementPresenter(KioskConfigurationManager configuration,
                                       EntitlementManager entitlementManager,
                                       KioskPurchasesManager purchasesManager,
                                       KioskManagerImpl kioskManager,
                                       ConnectivityMonitor connectivityMonitor,
                                       IssueContentManager issueContentManager,
                                       KioskContext kioskContext,
                                       KioskFragmentFactory kioskFragmentFactory,
                                       KioskTrackingService trackingService) {
        this.configuration = configuration;
        this.entitlementManager = entitlementManager;
        // loginStatus and sessionManager are the same object as entitlementManager; the three
        // fields only name the roles it plays.
        this.loginStatus = entitlementManager;
        this.sessionManager = entitlementManager;
        this.purchasesManager = purchasesManager;
        this.kioskManager = kioskManager;
        this.connectivityMonitor = connectivityMonitor;
        this.eventBus = kioskContext.getEventBus();
    }

    public void attachView(V view) {
        this.view = view;
        connectivityMonitor.addListener(this);
        bindView(view);
        // Added to disposables, so detachView stops it and the next attachView subscribes again.
        disposables.add(entitlementManager.observeLoginState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoginStateChanged));
    }

    /** The view is gone; the presenter keeps its state for the next one. */
    public void detachView() {
        // Clearing also disposes a login still in flight, so neither onLoginSuccess nor
        // onLoginFailed runs for it; the logout chain is not held here and runs on.
        disposables.clear();
        connectivityMonitor.removeListener(this);
        view = null;
    }

    public void onDestroy() {
        detachView();
    }

    /** Sets the form up: user name and password of any length, the configured links. */
    protected void bindView(V view) {
        view.setUsernameType(KioskEntitlementTextType.TEXT);
        view.setPasswordType(KioskEntitlementTextType.PASSWORD);
        view.setUsernameMaxLength(0);
        view.setPasswordMaxLength(0);
        view.setLinksVisible(!configuration.getEntitlementSignUpUrl().isEmpty(),
                !configuration.getEntitlementForgotPasswordUrl().isEmpty(),
                !configuration.getEntitlementHelpUrl().isEmpty());
        view.setHeaderVisible(true);
        view.setTrialEnabled(isTrialEnabled());
        view.setOnline(connectivityMonitor.isConnected());
    }

    protected void onLoginStateChanged(LoginState loginState) {
        if (view == null) {
            return;
        }
        // LOGGING_IN and LOGGING_OUT both show the spinner; any state not named here brings back
        // the sign-in form with the keyboard.
        switch (loginState) {
            case LOGGING_IN:
            case LOGGING_OUT:
                view.showLoading();
                break;
            case LOGGED_IN:
                view.hideLoading();
                view.showSignedIn(null);
                break;
            default:
                view.hideLoading();
                view.showSignInForm(true);
                view.showKeyboard();
                break;
        }
    }

    /** The submit button: signs in, or shows the account of the signed-in user. */
    public void onLoginClicked() {
        // While signed in the button opens the account screen instead of signing in again.
        if (loginStatus.isLoggedIn()) {
            if (view != null) {
                view.showAccountScreen();
            }
        } else {
            login();
        }
    }

    /** Signs in with the name and password entered. */
    public void login() {
        if (view == null) {
            return;
        }
        // Name and password are passed to the manager as entered, with no trimming or empty checks
        // here.
        final String username = view.getUsername();
        final String password = view.getPassword();
        onLoginStarted();
        // The spinner is hidden by the next login state emission on success or by onLoginFailed on
        // error.
        disposables.add(entitlementManager.login(username, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoginSuccess, this::onLoginFailed));
    }

    public void onLoginStarted() {
        if (view != null) {
            view.showLoading();
        }
    }

    protected void onLoginSuccess() {
        // Without an event bus neither the kiosk refresh nor the LoginSuccessEvent happens; with
        // one, the refresh starts before listeners hear of the sign-in.
        if (eventBus != null) {
            kioskManager.refresh();
            eventBus.post(new LoginSuccessEvent());
        }
    }

    private void onLoginFailed(Throwable throwable) {
        logger.warn("Login failed: {}", throwable.getMessage());
        if (view != null) {
            view.hideLoading();
            view.showApiError(new EntitlementApiError(throwable));
        }
    }

    /** Signs out at the service, forgets the purchases and the session, and syncs the kiosk again. */
    public void logout() {
        // A failed sign-out at the service becomes a fallback item, so the purchases cache is
        // refreshed and the session cleared either way; only an error after that point ends in the
        // warning log.
        entitlementManager.logout()
                .onErrorReturnItem(LoginOutcome.Fallback.INSTANCE)
                .flatMapCompletable(result -> {
                    purchasesManager.refreshCache();
                    return sessionManager.clearSession();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLogoutDone, throwable -> logger.warn("Logout failed", throwable));
    }

    private void onLogoutDone() {
        kioskManager.refresh();
        if (view != null) {
            view.resetForm();
        }
    }

    public void onSignUpClicked(String url) {
        openLink(url);
    }

    public void onForgotPasswordClicked(String url) {
        openLink(url);
    }

    public void onHelpClicked(String url) {
        openLink(url);
    }

    private void openLink(String url) {
        // A false result means the view could not open the URL and is logged; with no view
        // attached the click is dropped.
        if (view != null && !view.openLink(url)) {
            logger.warn("Could not open link {}", url);
        }
    }

    public void onNetworkChanged(NetworkType networkType) {
        if (view != null) {
            view.setOnline(connectivityMonitor.isConnected());
        }
    }

    @Override
    public void onConnected(NetworkType networkType) {
        onNetworkChanged(networkType);
    }

    @Override
    public void onDisconnected() {
        // onNetworkChanged ignores its argument and asks the monitor again, so passing null here
        // does no harm.
        onNetworkChanged(null);
    }

    /** Whether the form shows its title, which offers the trial. */
    protected boolean isTrialEnabled() {
        return configuration.isEntitlementTrialEnabled();
    }
}
