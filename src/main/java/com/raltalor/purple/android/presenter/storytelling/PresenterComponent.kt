package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.di.PresenterDependencies
import dagger.Component

/**
 * The reader's root component: the app's services the reader depends on; each reader activity
 * builds its [MultiIssueContentPresenterComponent] from it.
 */
@Component(dependencies = [PresenterDependencies::class])
interface PresenterComponent {
    fun builder(): MultiIssueContentPresenterComponent.Builder

    @Component.Factory
    interface Factory {
        /**
         * Each call makes a new component over the given dependencies; nothing is shared between
         * calls.
         */
        fun create(dependencies: PresenterDependencies): PresenterComponent
    }
}
