package com.raltalor.purple.android.app.purple

import dagger.Subcomponent

/**
 * The screens' Dagger component: a subcomponent of [AppComponent] that injects fragments and
 * dialogs with the app's singletons and the [ViewModelModule]'s view models.
 */
@Subcomponent(modules = [ViewModelModule::class])
interface ActivityComponent
