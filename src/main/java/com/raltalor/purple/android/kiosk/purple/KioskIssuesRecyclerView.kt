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

    /**
     * This is also true for an empty list, since with no first child upward scrolling reads as
     * false.
     */
    fun isAtTop(): Boolean = !canScrollVertically(-1)

    /**
     * Up only once its first row has left its place: the grid's scroll offset is an estimate that
     * counts a header row of no height as a row scrolled past, so at rest it never read as the top
     * (nor let the swipe-refresh layout take a pull). The row's position is the one it was laid out
     * at: right after the adapter changed, its adapter position is not known yet.
     */
    override fun canScrollVertically(direction: Int): Boolean = if (direction < 0) {
        getChildAt(0)?.let { getChildLayoutPosition(it) != 0 || it.top < paddingTop } ?: false
    } else {
        super.canScrollVertically(direction)
    }

    /**
     * The header row is excluded and the count never drops below zero: 5 adapter rows give 4, and
     * an empty or missing adapter gives 0.
     */
    fun getItemCount(): Int = maxOf(0, (adapter?.itemCount ?: 0) - 1)
}
