package com.raltalor.purple.android.component

import com.raltalor.purple.android.component.tracking.PresenterAction
import com.raltalor.purple.android.component.tracking.PresenterEvent

/**
 * The reader's (presenter's) tracking: its events and actions.
 */
interface PresenterTracking {
    /**
     * Events record what the reader showed, and actions record what the user did there.
     */
    fun trackEvent(presenterEvent: PresenterEvent)
    fun trackAction(presenterAction: PresenterAction)
}
