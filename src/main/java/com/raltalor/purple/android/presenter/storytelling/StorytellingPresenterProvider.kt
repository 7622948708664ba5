/*
 * Builds content presenters for two accepted type names, each with its own new PresenterComponent
 * made from the shared dependencies; the issue presenter is the default type.
 */
package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.component.BaseActivityCallbacks
import com.raltalor.purple.android.component.ContentPresenterProvider
import com.raltalor.purple.android.di.PresenterDependencies

/**
 * Makes the app's content presenters on the app's services: issues ("KioskContentPresenter", the
 * default) and channel articles ("ChannelContentPresenter") both show in the storytelling reader.
 */
class StorytellingPresenterProvider(private val dependencies: PresenterDependencies) : ContentPresenterProvider {

    override fun getDefaultPresenterType(): String = TYPE

    override fun createPresenter(contentPresenterType: String): BaseActivityCallbacks {
        // Any other name throws IllegalArgumentException before a component is built.
        require(contentPresenterType in TYPES) { "Unknown content presenter '$contentPresenterType'" }
        // A new component is made on each call, so two presenters share no component instance.
        val component = DaggerPresenterComponent.factory().create(dependencies)
        return object : BaseActivityCallbacks, PresenterComponentCallbacks {
            // The metadata holds just the type, for example "presenter" to
            // "ChannelContentPresenter".
            override fun getMetadata(): Map<String, String> = mapOf("presenter" to contentPresenterType)
            override fun getPresenterName(): String = contentPresenterType
            override fun component(): PresenterComponent = component
        }
    }

    companion object {
        const val TYPE = "KioskContentPresenter"
        private val TYPES = setOf(TYPE, "ChannelContentPresenter")
    }
}
