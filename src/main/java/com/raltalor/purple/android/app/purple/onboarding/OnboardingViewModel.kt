/*
 * Provides the onboarding URL from configuration as LiveData and records the onboarding version
 * once the user chooses not to see it again. The URL is read off the main thread, and a failed
 * read is logged and then dropped, so observers receive no value at all.
 */
package com.raltalor.purple.android.app.purple.onboarding

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.toLiveData
import com.raltalor.purple.android.app.config.ConfigurationManager
import com.raltalor.purple.android.app.config.DynamicConfigManager
import com.raltalor.purple.android.app.purple.StringResources
import com.raltalor.purple.android.internal.persistence.PersistentDataService
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class OnboardingViewModel(
    private val persistentDataService: PersistentDataService,
    private val configurationManager: ConfigurationManager,
    private val dynamicConfigManager: DynamicConfigManager,
) : ViewModel() {

    /**
     * Attached with doOnError so the failure is logged before onErrorResumeNext replaces it with
     * an empty stream.
     */
    private object LoadErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            logger.error(error) { "Error loading onboarding url: ${error.message}" }
        }
    }

    /**
     * Lazy so the configuration is read once per view model, on the io scheduler; errors are only
     * logged, so a failure yields no URL and nothing loads.
     */
    val onboardingUrl: LiveData<String> by lazy {
        Observable.fromCallable { configurationManager.getOnboardingUrl() }
            .subscribeOn(Schedulers.io())
            .doOnError(LoadErrorLogger)
            .onErrorResumeNext(Observable.empty())
            .toFlowable(BackpressureStrategy.LATEST)
            .toLiveData()
    }

    fun storeOnboardingVersion(showAgain: Boolean) {
        // With showAgain true nothing is written; otherwise a missing dynamic value is stored as
        // "__unknown__".
        if (!showAgain) {
            persistentDataService.putStringByKeyRes(
                StringResources.pref_onboarding_version,
                dynamicConfigManager.getString("onboarding_version") ?: "__unknown__"
            )
        }
    }

    companion object : mu.KLogging()
}
