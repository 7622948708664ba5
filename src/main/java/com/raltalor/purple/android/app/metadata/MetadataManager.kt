package com.raltalor.purple.android.app.metadata

/**
 * Keeps the parts of the app that follow the app's metadata. Nothing in the app tells the
 * listeners anything yet, so [MetadataListener] has no members.
 */
interface MetadataManager {

    fun addListener(listener: MetadataListener)

    fun removeListener(listener: MetadataListener)

    /**
     * An empty type, so any object can be registered by implementing it.
     */
    interface MetadataListener
}
