/*
 * Looks up the requested view model class in an injected map of class to provider, and returns
 * whatever that provider gives.
 */
package com.raltalor.purple.android.app.purple

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider

/**
 * Creates the screens' view models from the providers [ViewModelModule] binds by class.
 */
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<*>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A class with no entry in the map fails here at once instead of yielding null.
        val creator = creators[modelClass] ?: throw IllegalArgumentException("Unknown view model class $modelClass")
        return modelClass.cast(creator.get())!!
    }
}
