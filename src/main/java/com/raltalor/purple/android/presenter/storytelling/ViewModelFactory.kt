package com.raltalor.purple.android.presenter.storytelling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes the reader's view model of type [T] with the given function.
 */
class ViewModelFactory<T : ViewModel>(private val create: () -> T) : ViewModelProvider.Factory {

    /**
     * The cast is unchecked: asking for a class other than T fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <V : ViewModel> create(modelClass: Class<V>): V = create() as V
}
