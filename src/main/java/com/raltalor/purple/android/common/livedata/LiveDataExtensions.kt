package com.raltalor.purple.android.common.livedata

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Observes the LiveData's values for as long as the owner's lifecycle is active.
 */
fun <T> LiveData<T>.observeWith(owner: LifecycleOwner, onChanged: (T) -> Unit) {
    // The observer is removed when the owner is destroyed, and values arrive only while the owner
    // is at least started.
    observe(owner, Observer { onChanged(it) })
}
