package com.raltalor.purple.android.kiosk.purple

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.raltalor.purple.android.app.config.DynamicConfigManager
import com.raltalor.purple.android.app.purple.ActivityComponent
import com.raltalor.purple.android.app.purple.BaseFragment
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.onboarding.OnboardingFragment
import com.raltalor.purple.android.internal.persistence.PersistentDataService
import com.raltalor.purple.android.startup.initialization.AppInitializationManager
import javax.inject.Inject

/**
 * The kiosk's start screen in the kiosk activity. At app start it shows the onboarding over the
 * kiosk while the dynamic config names an onboarding version the user has not dismissed; when the
 * onboarding is finished the kiosk goes on without it.
 */
class PurpleKioskFragment : BaseFragment() {

    @Inject
    lateinit var dynamicConfigManager: DynamicConfigManager

    @Inject
    lateinit var persistentDataService: PersistentDataService

    @Inject
    lateinit var appInitializationManager: AppInitializationManager

    override fun injectDependencies(component: ActivityComponent) {
        component.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first creation: after a recreation the child fragment manager brings back an
        // onboarding that was showing, and adding it here again would stack a second one.
        if (savedInstanceState == null) {
            // On a first start the dynamic config comes with the start-up's remote group.
            lifecycleScope.launchWhenStarted {
                // launchWhenStarted suspends while the fragment is stopped, so the commit below
                // never runs after the state is saved; the config is read only once the start-up
                // tasks are done.
                appInitializationManager.awaitTasks()
                if (isOnboardingDue()) {
                    childFragmentManager.beginTransaction()
                        .replace(ViewIds.onboarding_container, OnboardingFragment.create())
                        .commit()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(LayoutIds.fragment_kiosk, container, false)

    /** Takes the onboarding away; the kiosk beneath it goes on. */
    fun onOnboardingFinished() {
        // With no onboarding showing, for example on a second call, nothing happens.
        childFragmentManager.findFragmentById(ViewIds.onboarding_container)?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * With no configured version there is no onboarding. With no stored dismissed version, any
     * configured version is due.
     */
    private fun isOnboardingDue(): Boolean {
        val version = dynamicConfigManager.getString(ONBOARDING_VERSION) ?: return false
        val dismissed = persistentDataService.getString(getString(StringResources.pref_onboarding_version), null)
        return version != dismissed
    }

    private companion object {
        const val ONBOARDING_VERSION = "onboarding_version"
    }
}
