package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.component.BaseActivityCallbacks
import com.raltalor.purple.android.component.ContentPresenterProvider
import com.raltalor.purple.android.di.PresenterDependencies

/**
 * Makes the app's one content presenter, the storytelling reader, on the app's services.
 */
class StorytellingPresenterProvider(private val dependencies: PresenterDependencies) : ContentPresenterProvider {

    override fun getDefaultPresenterType(): String = TYPE

    override fun createPresenter(contentPresenterType: String): BaseActivityCallbacks {
        require(contentPresenterType == TYPE) { "Unknown content presenter '$contentPresenterType'" }
        val component = DaggerPresenterComponent.factory().create(dependencies)
        return object : BaseActivityCallbacks, PresenterComponentCallbacks {
            override fun getMetadata(): Map<String, String> = mapOf("presenter" to TYPE)
            override fun component(): PresenterComponent = component
        }
    }

    companion object {
        const val TYPE = "storytelling"
    }
}
