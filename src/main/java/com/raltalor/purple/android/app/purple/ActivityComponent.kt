package com.raltalor.purple.android.app.purple

import com.raltalor.purple.android.app.purple.bookmarks.BookmarksFragment
import com.raltalor.purple.android.app.purple.bookmarks.DeleteAllBookmarksDialog
import com.raltalor.purple.android.app.purple.bookmarks.DeleteBookmarkDialog
import com.raltalor.purple.android.app.purple.onboarding.OnboardingFragment
import com.raltalor.purple.android.app.purple.web.PurpleWebView
import com.raltalor.purple.android.app.purple.web.WebFragment
import com.raltalor.purple.android.kiosk.purple.PurpleKioskFragment
import dagger.Subcomponent

/**
 * The screens' Dagger component: a subcomponent of [AppComponent] that injects fragments and
 * dialogs with the app's singletons and the [ViewModelModule]'s view models.
 */
@Subcomponent(modules = [ViewModelModule::class])
interface ActivityComponent {

    /**
     * Each screen type needs its own method, because Dagger injects only the declared type's
     * members, not a subclass's.
     */
    fun inject(fragment: WebFragment)

    fun inject(fragment: WebViewFragment)

    /**
     * A view rather than a fragment, also injected from this component.
     */
    fun inject(webView: PurpleWebView)

    fun inject(fragment: OnboardingFragment)

    fun inject(fragment: PurpleKioskFragment)

    fun inject(fragment: BookmarksFragment)
    fun inject(dialog: DeleteAllBookmarksDialog)
    fun inject(dialog: DeleteBookmarkDialog)
}
