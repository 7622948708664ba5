package com.raltalor.purple.android.presenter.storytelling

import dagger.BindsInstance
import dagger.Subcomponent

/**
 * The component of one issue's page reader, [IssuePagerFragment], made from its arguments.
 */
@Subcomponent(modules = [IssuePagerFragmentModule::class])
interface IssuePagerFragmentComponent {

    fun inject(fragment: IssuePagerFragment)

    @Subcomponent.Builder
    interface Builder {
        // The fragment's arguments and the fragment itself are bound at build time. The module
        // reads the reader's whole configuration from them.
        @BindsInstance
        fun issuePagerArgs(issuePagerArgs: IssuePagerArgs): Builder

        @BindsInstance
        fun fragment(fragment: IssuePagerFragment): Builder

        fun build(): IssuePagerFragmentComponent
    }
}

/** The arguments an [IssuePagerFragment] was made with ([IssuePagerFragment.newInstance]). */
class IssuePagerArgs(val arguments: android.os.Bundle)
