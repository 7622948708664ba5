/*
 * Extends the shared entitlement presenter with behaviour that depends on the login mode. It works
 * out whether the login button shows, skips form updates once manual or app-start login has
 * succeeded, and leaves the screen when a relogin recovers from invalid credentials. It keeps the
 * previous login state between callbacks for these checks. In relogin mode it keeps the login
 * button in step with connectivity and disables it while a login runs. It registers itself for
 * action URLs in attachView and unregisters in onDestroy.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement;

import com.raltalor.purple.android.app.ActionUrl;
import com.raltalor.purple.android.app.ActionUrlHandler;
import com.raltalor.purple.android.app.ActionUrlManager;
import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.commons.connectivity.NetworkType;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.issues.IssueContentManager;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager.LoginState;
import com.raltalor.purple.android.kiosk.entitlement.LoginMode;
import com.raltalor.purple.android.kiosk.entitlement.LogoutResult;
import com.raltalor.purple.android.kiosk.purple.KioskFragmentFactory;
import com.raltalor.purple.android.kiosk.purple.ga.event.login.LoginSuccessEvent;
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager;
import com.raltalor.purple.android.util.routing.ActionUrlPatterns;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntitlementLoginPresenter extends BaseEntitlementPresenter<EntitlementLoginView> implements ActionUrlHandler {

    private static final Logger logger = LoggerFactory.getLogger(EntitlementLoginPresenter.class);

    private final ActionUrlManager actionUrlManager;
    private final LoginMode loginMode;
    private LoginState lastLoginState;

    @Inject
    public EntitlementLoginPresenter(LoginMode loginMode,
                                     KioskConfigurationManager kioskConfigurationManager,
                                     EntitlementManager entitlementManager,
                                     KioskPurchasesManager kioskPurchasesManager,
                                     KioskManagerImpl kioskManager,
                                     ConnectivityMonitor connectivityMonitor,
                                     IssueContentManager issueContentManager,
                                     KioskContext kioskContext,
                                     KioskFragmentFactory kioskFragmentFactory,
                                     KioskTrackingService trackingService) {
        super(kioskConfigurationManager, entitlementManager, kioskPurchasesManager, kioskManager,
                connectivityMonitor, issueContentManager, kioskContext, kioskFragmentFactory, trackingService);
        this.loginMode = loginMode;
        ActionUrlManager actionUrlManager = kioskContext.getActionUrlManager();
        // Guava's checkNotNull throws NullPointerException here if the context has no action URL
        // manager, so construction fails early.
        com.google.common.base.Preconditions.checkNotNull(actionUrlManager);
        this.actionUrlManager = actionUrlManager;
    }

    /**
     * Manual login always shows the button, app-start login shows it only while logged out, and
     * relogin shows it while logged out or while user info is available.
     */
    private boolean shouldShowLogin() {
        boolean loggedIn = loginStatus.isLoggedIn();
        boolean userInfoAvailable = loginStatus.isUserInfoAvailable();
        switch (loginMode) {
            case MANUAL_LOGIN:
                return true;
            case APP_START_LOGIN:
                return !loggedIn;
            case RELOGIN:
                return !loggedIn || userInfoAvailable;
        }
        return false;
    }

    /**
     * Refreshes the purchases cache, then clears the session on the IO scheduler and navigates on
     * the main thread. A failed clear still navigates, through onLogoutError.
     */
    private void performLogout(LogoutResult logoutResult) throws Exception {
        purchasesManager.refreshCache();
        sessionManager.clearSession()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::navigateAfterLogout, this::onLogoutError);
    }

    private void onLogoutError(Throwable throwable) throws Exception {
        logger.warn("Error during logout, continuing anyway", throwable);
        navigateAfterLogout();
    }

    /**
     * Reuses the view's after-login navigation to leave the screen once logout finishes.
     */
    private void navigateAfterLogout() {
        if (view != null) {
            view.navigateAfterLogin();
        }
    }

    @Override
    protected void onLoginStateChanged(LoginState loginState) {
        // For example, manual mode going from LOGGING_IN to LOGGED_IN, or app-start mode reaching
        // LOGGED_IN, skips the form update. In those cases onLoginSuccess navigates away instead.
        boolean updateLoginForm = true;
        if (loginMode == LoginMode.MANUAL_LOGIN && lastLoginState == LoginState.LOGGING_IN
                && loginState == LoginState.LOGGED_IN) {
            updateLoginForm = false;
        }
        if (loginMode == LoginMode.APP_START_LOGIN && loginState == LoginState.LOGGED_IN) {
            updateLoginForm = false;
        }
        boolean userInfoAvailable = loginStatus.isUserInfoAvailable();

        // Needs both the previous state, LOGGED_IN_INVALID_CREDENTIALS, and the new state,
        // LOGGED_IN. The form update below still runs afterwards unless it was skipped above.
        if (loginMode == LoginMode.RELOGIN && userInfoAvailable &&
                lastLoginState == LoginState.LOGGED_IN_INVALID_CREDENTIALS && loginState == LoginState.LOGGED_IN) {
            // a relogin after invalid credentials succeeded, so leave the login screen
            if (view != null) {
                view.navigateAfterLogin();
            }
        }

        if (updateLoginForm) {
            super.onLoginStateChanged(loginState);
            if (view != null) {
                boolean shouldShowLogin = shouldShowLogin();
                view.setLoginButtonVisible(shouldShowLogin);
                if (userInfoAvailable) {
                    view.setUsernameVisible(false);
                    view.setPasswordVisible(false);
                }
            }
        }
        // Recorded on every call, including calls where the form update was skipped, so the next
        // transition compares against the true previous state.
        lastLoginState = loginState;
    }

    @Override
    public void attachView(EntitlementLoginView view) {
        super.attachView(view);
        actionUrlManager.addActionUrlHandler(this);
    }

    /**
     * A failed logout is turned into a fallback result, so performLogout and the navigation still
     * run whether or not logout succeeded.
     */
    public void logoutAndLeave() {
        entitlementManager.logout()
                .onErrorReturnItem(LoginOutcome.Fallback.INSTANCE)
                .doOnSuccess(this::performLogout)
                .subscribe();
    }

    @Override
    protected void bindView(EntitlementLoginView view) {
        super.bindView(view);
        // In relogin mode the login button is usable only while connected.
        if (loginMode == LoginMode.RELOGIN) {
            view.setLoginButtonEnabled(connectivityMonitor.isConnected());
        }
    }

    @Override
    public void onLoginStarted() {
        super.onLoginStarted();
        if (view != null) {
            if (loginMode == LoginMode.RELOGIN) {
                view.setLoginButtonEnabled(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        actionUrlManager.removeActionUrlHandler(this);
        super.onDestroy();
    }

    @Override
    public boolean handleActionUrl(ActionUrl actionUrl) {
        if (ActionUrlPatterns.ENTITLEMENT_LOGIN.matcher(actionUrl.getUri().toString()).matches()) {
            return true;
        }
        return false;
    }

    @Override
    public void onNetworkChanged(NetworkType networkType) {
        super.onNetworkChanged(networkType);
        if (view != null) {
            if (loginMode == LoginMode.RELOGIN) {
                // The button follows the connection, as in bindView.
                view.setLoginButtonEnabled(connectivityMonitor.isConnected());
            }
        }
    }

    @Override
    public void onLoginClicked() {
        // In relogin mode with user info available, the login runs directly instead of going
        // through the base click handling.
        if (loginMode == LoginMode.RELOGIN && loginStatus.isUserInfoAvailable()) {
            login();
        } else {
            super.onLoginClicked();
        }
    }

    @Override
    protected void onLoginSuccess() {
        // The refresh and the success event are sent only when an event bus exists, but navigation
        // happens either way.
        if (eventBus != null) {
            entitlementManager.refresh();
            eventBus.post(new LoginSuccessEvent());
        }
        if (view != null) {
            view.navigateAfterLogin();
        }
    }

    @Override
    protected boolean isTrialEnabled() {
        // Relogin always counts as trial-enabled, whatever the base class decides.
        return super.isTrialEnabled() || loginMode == LoginMode.RELOGIN;
    }
}
