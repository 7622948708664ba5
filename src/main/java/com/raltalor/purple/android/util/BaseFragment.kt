package com.raltalor.purple.android.util

import androidx.fragment.app.DialogFragment

/**
 * Base of the kiosk module's screens and dialogs: a screen leaves through [close]. A dialog fragment
 * put into a container shows as a plain screen.
 */
abstract class BaseFragment : DialogFragment() {

    /** Leaves this screen: takes it off its fragment manager's back stack. */
    open fun close() {
        // popBackStack is asynchronous, so the screen leaves when the fragment manager next runs
        // its pending operations.
        parentFragmentManager.popBackStack()
    }
}
