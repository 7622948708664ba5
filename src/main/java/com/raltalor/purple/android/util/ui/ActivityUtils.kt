package com.raltalor.purple.android.util.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/** Helpers for screens: the soft keyboard and opening links. */
object ActivityUtils {

    @JvmStatic
    fun showKeyboard(activity: Activity, view: View) {
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Targets the focused view inside view, or view itself when nothing there has focus.
        inputMethodManager.showSoftInput(view.findFocus() ?: view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        // With no activity or no focused view there is no window to hide the keyboard from, so
        // nothing happens.
        val focus = activity?.currentFocus ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(focus.windowToken, 0)
    }

    /** The fragment's activity, if it is an AppCompatActivity. */
    @JvmStatic
    fun getAppCompatActivity(fragment: Fragment): AppCompatActivity? = fragment.activity as? AppCompatActivity

    /** Opens the URL in the app that shows it; whether there was one. */
    @JvmStatic
    fun openUrl(activity: Activity?, url: String): Boolean {
        if (activity == null) return false
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (e: ActivityNotFoundException) {
            // No app handles the URL; false tells the caller instead of throwing.
            false
        }
    }
}
