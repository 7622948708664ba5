package com.raltalor.purple.android.kiosk.purple

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * The issue list's grid view: tells whether it is scrolled to its top, and how many issues it
 * holds (its adapter's rows without the header row).
 */
class KioskIssuesRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    fun isAtTop(): Boolean = !canScrollVertically(-1)

    fun getItemCount(): Int = maxOf(0, (adapter?.itemCount ?: 0) - 1)
}
