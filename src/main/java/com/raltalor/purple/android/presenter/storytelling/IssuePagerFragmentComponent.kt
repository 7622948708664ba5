package com.raltalor.purple.android.presenter.storytelling

import dagger.BindsInstance
import dagger.Subcomponent

/**
 * The page reader's Dagger component, built by the issue's content loader component with the
 * pager's arguments.
 */
@Subcomponent(modules = [IssuePagerFragmentModule::class])
interface IssuePagerFragmentComponent {

    fun inject(fragment: IssuePagerFragment)

    @Subcomponent.Builder
    interface Builder {
        @BindsInstance
        fun issuePagerArgs(issuePagerArgs: IssuePagerArgs): Builder

        @BindsInstance
        fun fragment(fragment: IssuePagerFragment): Builder

        fun build(): IssuePagerFragmentComponent
    }
}
