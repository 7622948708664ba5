/*
 * Shows the menu's search field as a list row. bind attaches this holder as the field's query
 * listener. A valid submission goes as a Search action into the subject shared with
 * AppMenuAdapter, whose menuActions observers receive it. Queries shorter than MIN_QUERY_LENGTH
 * after trimming only produce a toast.
 */
package com.raltalor.purple.android.app.purple.menu

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.StringResources
import io.reactivex.subjects.Subject

internal class AppMenuSearchViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup?, private val menuActionSubject: Subject<AppMenuAdapter.MenuAction>) : MenuItemViewHolder<SearchMenuItem>(createView(layoutInflater, parent)), SearchView.OnQueryTextListener {

    companion object {

        /**
         * After trimming, "ab " becomes "ab" and is rejected, while "abc" is sent.
         */
        private const val MIN_QUERY_LENGTH = 3

        fun createView(layoutInflater: LayoutInflater, parent: ViewGroup?): View {
            return layoutInflater.inflate(LayoutIds.menu_search, parent, false)
        }
    }

    private val searchView = itemView as AppMenuSearchView

    fun bind(item: SearchMenuItem) {
        super.bindItem(item)
        searchView.setOnQueryTextListener(this)
    }

    // Emits a search for the trimmed query, or shows a hint if it is too short
    override fun onQueryTextSubmit(query: String): Boolean {
        var cleanQuery = query.trim()
        if (TextUtils.isEmpty(cleanQuery) || cleanQuery.length < MIN_QUERY_LENGTH) {
            // The row's context must be an Activity, or this cast throws.
            Toast.makeText(itemView.context as Activity, StringResources.search_query_too_short, Toast.LENGTH_SHORT).show()
        } else {
            menuActionSubject.onNext(AppMenuAdapter.MenuAction.Search(cleanQuery))
            // Clearing the field after sending leaves it empty for the next search.
            searchView.setQuery("")
        }
        // Both branches return true, telling SearchView the submission was handled so its default
        // action is skipped.
        return true
    }

    // Text changes are not handled
    override fun onQueryTextChange(newText: String): Boolean {
        return false
    }
}
