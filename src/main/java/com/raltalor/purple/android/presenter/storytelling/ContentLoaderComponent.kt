package com.raltalor.purple.android.presenter.storytelling

import com.raltalor.purple.android.kiosk.purple.model.IssueIdentifier
import dagger.BindsInstance
import dagger.Subcomponent

/**
 * One issue's component in the reader: its [StorytellingFragment] and the builder of its page
 * reader's [IssuePagerFragmentComponent].
 */
@Subcomponent(modules = [ContentLoaderModule::class])
interface ContentLoaderComponent {

    /**
     * The injected fragment receives the issue identifier bound in the builder below.
     */
    fun inject(fragment: StorytellingFragment)

    fun issuePagerFragmentComponentBuilder(): IssuePagerFragmentComponent.Builder

    @Subcomponent.Builder
    interface Builder {
        fun contentLoaderModule(module: ContentLoaderModule): Builder

        /**
         * Bound at build time, so everything in this component and its page-reader subcomponent
         * can inject it.
         */
        @BindsInstance
        fun issueIdentifier(issueIdentifier: IssueIdentifier): Builder

        fun build(): ContentLoaderComponent
    }
}
