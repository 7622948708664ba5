/*
 * A search field for the side menu that starts expanded rather than as an icon.
 */
package com.raltalor.purple.android.app.purple.menu

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SearchView

/**
 * The menu's search field, always open.
 */
internal class AppMenuSearchView(context: Context, attrs: AttributeSet?) : SearchView(context, attrs) {

    init {
        setIconifiedByDefault(false)
    }

    /**
     * Fills in the field without submitting the query.
     */
    fun setQuery(query: String) {
        setQuery(query, false)
    }
}
