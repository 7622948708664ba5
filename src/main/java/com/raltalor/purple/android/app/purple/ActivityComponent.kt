package com.raltalor.purple.android.app.purple

import com.raltalor.purple.android.app.purple.bookmarks.BookmarksFragment
import com.raltalor.purple.android.app.purple.bookmarks.DeleteAllBookmarksDialog
import com.raltalor.purple.android.app.purple.bookmarks.DeleteBookmarkDialog
import dagger.Subcomponent

/**
 * The screens' Dagger component: a subcomponent of [AppComponent] that injects fragments and
 * dialogs with the app's singletons and the [ViewModelModule]'s view models.
 */
@Subcomponent(modules = [ViewModelModule::class])
interface ActivityComponent {
    fun inject(fragment: BookmarksFragment)
    fun inject(dialog: DeleteAllBookmarksDialog)
    fun inject(dialog: DeleteBookmarkDialog)
}
