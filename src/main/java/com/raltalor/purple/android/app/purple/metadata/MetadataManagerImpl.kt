/*
 * Keeps a set of metadata listeners that callers add and remove.
 */
package com.raltalor.purple.android.app.purple.metadata

import com.raltalor.purple.android.app.metadata.MetadataManager
import java.util.concurrent.CopyOnWriteArraySet
import javax.inject.Inject

/**
 * The app's [MetadataManager]: holds its listeners.
 */
class MetadataManagerImpl @Inject constructor() : MetadataManager {

    /**
     * A copy-on-write set: adding a listener twice keeps one entry, and iteration is unaffected by
     * concurrent changes.
     */
    private val listeners = CopyOnWriteArraySet<MetadataManager.MetadataListener>()

    override fun addListener(listener: MetadataManager.MetadataListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: MetadataManager.MetadataListener) {
        listeners.remove(listener)
    }
}
