package com.raltalor.purple.android.kiosk.purple

import com.raltalor.purple.android.kiosk.purple.preview.KioskIssuePreviewFragment
import dagger.BindsInstance
import dagger.Subcomponent

/** Injects the kiosk's issue preview screen, for the issue with the given id. */
@Subcomponent
interface PreviewComponent {

    fun inject(fragment: KioskIssuePreviewFragment)

    @Subcomponent.Builder
    interface Builder {
        // Must be set before build, since Dagger's build throws when an instance binding is
        // missing.
        @BindsInstance
        fun issueId(issueId: String): Builder

        fun build(): PreviewComponent
    }
}
