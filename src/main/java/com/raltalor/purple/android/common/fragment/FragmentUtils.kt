package com.raltalor.purple.android.common.fragment

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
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
        // The tag check keeps a repeated call from stacking a second copy of the dialog, and the
        // factory runs only when no fragment has the tag.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            factory().show(fragmentManager, tag)
        }
    }

    /** Puts the fragment into the container in place of what is there, on the back stack if asked. */
    @JvmStatic
    fun replaceFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int, addToBackStack: Boolean) {
        val transaction = fragmentManager.beginTransaction().replace(containerId, fragment)
        if (addToBackStack) {
            // With a null name, this entry can be popped by id or position but not by name.
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    /** Puts the fragment into the container in place of what is there, on the back stack under the tag if asked. */
    @JvmStatic
    fun replaceFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int, addToBackStack: Boolean, tag: String?) {
        val transaction = fragmentManager.beginTransaction().replace(containerId, fragment)
        if (addToBackStack) {
            // A tag here names the back stack entry, so it can later be popped by name.
            transaction.addToBackStack(tag)
        }
        transaction.commit()
    }

    /** Pops every entry off the back stack. */
    @JvmStatic
    fun clearBackStack(fragmentManager: FragmentManager) {
        if (fragmentManager.backStackEntryCount > 0) {
            // Popping inclusively from the first entry's id empties the whole stack in one step.
            // An empty stack is left alone.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /** Whether the fragment and every fragment it is nested in are shown (added, not hidden, menu shown: the pager's current page). */
    @JvmStatic
    fun isVisibleToUser(fragment: Fragment): Boolean {
        var current: Fragment? = fragment
        while (current != null) {
            // A pager's off-screen pages have their menu hidden, so a page that is added and not
            // hidden can still count as not visible.
            if (!current.isVisible || !current.isMenuVisible) {
                return false
            }
            // The walk goes up to the top-level fragment, and any one hidden ancestor makes the
            // answer false.
            current = current.parentFragment
        }
        return true
    }
}
