package com.raltalor.purple.android.util

import androidx.fragment.app.Fragment

/** Base of the kiosk module's screens: a screen leaves through [close]. */
abstract class BaseFragment : Fragment() {

    /** Leaves this screen: takes it off its fragment manager's back stack. */
    open fun close() {
        parentFragmentManager.popBackStack()
    }
}
