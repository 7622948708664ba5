/*
 * A Dagger subcomponent that a reader activity builds from its Activity and a
 * PresenterActivityModule. It injects the fragment and hands out the builder of a child component
 * that sits beneath it.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.app.Activity
import dagger.BindsInstance
import dagger.Subcomponent

/**
 * One reader activity's component: its [MultiIssueFragment], and the builder of each issue's
 * [ContentLoaderComponent].
 */
@Subcomponent(modules = [PresenterActivityModule::class])
interface MultiIssueContentPresenterComponent {

    fun inject(fragment: MultiIssueFragment)

    fun builder(): ContentLoaderComponent.Builder

    @Subcomponent.Builder
    interface Builder {
        /**
         * The resources and issue list providers take this Activity, so it must be bound before
         * build.
         */
        @BindsInstance
        fun activity(activity: Activity): Builder

        fun module(module: PresenterActivityModule): Builder

        fun build(): MultiIssueContentPresenterComponent
    }
}
