/*
 * Models package events as a closed set, each carrying the package: four of them name what
 * happened, and ContentPackageStateChanged adds the new state, which ContentManagerImpl emits only
 * when it differs from the last state it reported. Because they are data classes, events with
 * equal fields compare equal.
 */
package com.raltalor.purple.android.content

import com.raltalor.purple.android.content.manager.database.ContentPackage

/** A change to a content package, as ContentManager.contentPackageEvents emits it. */
sealed class ContentPackageEvent {

    abstract val contentPackage: ContentPackage

    data class ContentPackageAdded(override val contentPackage: ContentPackage) : ContentPackageEvent()

    data class ContentPackageUpdated(override val contentPackage: ContentPackage) : ContentPackageEvent()

    data class ContentPackageRemoved(override val contentPackage: ContentPackage) : ContentPackageEvent()

    data class ContentPackageStopped(override val contentPackage: ContentPackage) : ContentPackageEvent()

    data class ContentPackageStateChanged(
        override val contentPackage: ContentPackage,
        val newState: ContentPackageState
    ) : ContentPackageEvent()
}
