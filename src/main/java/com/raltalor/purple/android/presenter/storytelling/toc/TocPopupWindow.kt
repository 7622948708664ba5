package com.raltalor.purple.android.presenter.storytelling.toc

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import com.raltalor.purple.android.commons.bundle.Content
import com.raltalor.purple.android.commons.bundle.ContentBundle
import com.raltalor.purple.android.commons.bundle.localizedString
import com.raltalor.purple.android.commons.bundle.navigation
import com.raltalor.purple.android.content.ContentInfo
import com.raltalor.purple.android.kiosk.purple.model.TocStyle
import com.raltalor.purple.android.presenter.storytelling.ContentChangeListener

/**
 * The reader's table of contents: a popup listing the navigation entries (all its pages
 * when the bundle has no navigation) by title, the page shown marked; picking an entry tells the
 * listener to go to its page and closes the popup. The large style shows bigger entries.
 */
@Suppress("LongParameterList")
class TocPopupWindow(
    context: Context,
    private val listener: ContentChangeListener,
    contentBundle: ContentBundle,
    @Suppress("UNUSED_PARAMETER") contentInfo: ContentInfo,
    tocConfiguration: TocConfiguration?,
    currentContent: Content?,
    tocDimensions: TocDimensions
) : PopupWindow(context) {

    /** The entries, in the order shown. */
    val entries: List<Content> = contentBundle.navigation?.navigationNodes?.map { it.content } ?: contentBundle.index.contents

    init {
        val large = tocConfiguration?.tocStyle == TocStyle.LARGE
        val list = ListView(context)
        list.adapter = object : ArrayAdapter<Content>(context, android.R.layout.simple_list_item_1, entries) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                val entry = entries[position]
                view.text = entry.titles.localizedString ?: (entry.pageIndex + 1).toString()
                view.textSize = if (large) 22f else 16f
                view.setTypeface(null, if (entry.pageIndex == currentContent?.pageIndex) Typeface.BOLD else Typeface.NORMAL)
                return view
            }
        }
        list.setOnItemClickListener { _, _, position, _ ->
            listener.goToPage(entries[position].pageIndex)
            dismiss()
        }
        list.setBackgroundColor(Color.WHITE)
        contentView = list
        width = tocDimensions.width
        height = tocDimensions.height
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.WHITE))
    }

    /** Moves and resizes the open popup (after the screen turned, for instance). */
    fun updateLayout(tocPosition: TocPosition, tocDimensions: TocDimensions) {
        update(tocPosition.x, tocPosition.y, tocDimensions.width, tocDimensions.height)
    }

    /** The popup's size in pixels. */
    data class TocDimensions(val width: Int, val height: Int)

    /** The popup's top left corner in the window, in pixels. */
    data class TocPosition(val x: Int, val y: Int)
}
