package com.raltalor.purple.android.content

import com.raltalor.purple.android.content.manager.database.ContentPackage

/** Hears of each change of a content package's state. */
interface ContentManagerListener {
    /**
     * ContentManagerImpl calls this only when the state differs from the last one reported for
     * that version, and passes a null [extra].
     */
    fun onContentPackageStateChanged(
        contentPackage: ContentPackage,
        oldState: ContentPackageState,
        newState: ContentPackageState,
        extra: Any?
    )
}
