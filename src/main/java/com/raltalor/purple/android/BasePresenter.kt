package com.raltalor.purple.android

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

/**
 * A screen's presenter, kept as a [ViewModel]: the subscriptions it makes through
 * [createDisposable] are disposed of when it is cleared.
 */
abstract class BasePresenter : ViewModel() {

    /**
     * Disposing this parent group also disposes every group handed out by createDisposable.
     */
    private val disposables = CompositeDisposable()

    /** A new group of subscriptions, disposed of with this presenter. */
    protected fun createDisposable(): CompositeDisposable = CompositeDisposable().also { disposables.add(it) }

    /**
     * A group added through createDisposable after this call is disposed at once, so late
     * subscriptions do not outlive the presenter.
     */
    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
