/*
 * Presents the simple entitlement form, using the shared presenter logic unchanged except for the
 * login-state callback. After the base class has handled a state change, it hides both the
 * username and password fields whenever user info is already available. A presenter that has no
 * view attached only runs the base handling.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement;

import com.raltalor.purple.android.app.purple.kiosk.KioskManagerImpl;
import com.raltalor.purple.android.commons.connectivity.ConnectivityMonitor;
import com.raltalor.purple.android.issues.IssueContentManager;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager;
import com.raltalor.purple.android.kiosk.entitlement.EntitlementManager.LoginState;
import com.raltalor.purple.android.kiosk.purple.KioskFragmentFactory;
import com.raltalor.purple.android.kiosk.purple.KioskConfigurationManager;

import javax.inject.Inject;

public class EntitlementPresenter extends BaseEntitlementPresenter<EntitlementSimpleView> {

    @Inject
    public EntitlementPresenter(KioskConfigurationManager kioskConfigurationManager,
                                EntitlementManager entitlementManager,
                                KioskPurchasesManager kioskPurchasesManager, KioskManagerImpl kioskManager,
                                ConnectivityMonitor connectivityMonitor,
                                IssueContentManager issueContentManager,
                                KioskContext kioskContext,
                                KioskFragmentFactory kioskFragmentFactory,
                                KioskTrackingService trackingService) {
        super(kioskConfigurationManager, entitlementManager, kioskPurchasesManager, kioskManager,
                connectivityMonitor, issueContentManager, kioskContext, kioskFragmentFactory, trackingService);
    }

    @Override
    protected void onLoginStateChanged(LoginState loginState) {
        // The base update runs first, so hiding the fields here overrides any visibility it set.
        // When user info is not available the fields keep the state the base class gave them, so
        // this never re-shows them.
        super.onLoginStateChanged(loginState);
        if (view != null) {
            boolean skipPasswordPrompt = loginStatus.isUserInfoAvailable();
            if (skipPasswordPrompt) {
                view.setUsernameVisible(false);
                view.setPasswordVisible(false);
            }
        }
    }
}
