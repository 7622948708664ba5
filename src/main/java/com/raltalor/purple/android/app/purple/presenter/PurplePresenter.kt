package com.raltalor.purple.android.app.purple.presenter

import android.app.Application
import com.raltalor.purple.android.app.purple.config.AppConfigurationManager
import com.raltalor.purple.android.component.Presenter

/**
 * The app's [Presenter].
 */
class PurplePresenter(
    private val application: Application,
    private val configurationManager: AppConfigurationManager
) : Presenter
