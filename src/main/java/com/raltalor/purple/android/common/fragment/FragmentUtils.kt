package com.raltalor.purple.android.common.fragment

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Helpers for showing fragments.
 */
object FragmentUtils {

    /**
     * Shows the dialog the factory makes under the tag, unless one with that tag is already there.
     */
    @JvmStatic
    fun showDialog(fragmentManager: FragmentManager, tag: String, factory: () -> DialogFragment) {
        if (fragmentManager.findFragmentByTag(tag) == null) {
            factory().show(fragmentManager, tag)
        }
    }
}
