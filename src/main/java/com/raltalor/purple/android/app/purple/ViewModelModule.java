package com.raltalor.purple.android.app.purple;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import dagger.Binds;
import dagger.Module;
import dagger.multibindings.Multibinds;

/**
 * The screens' view models, each bound into the map by its class, and the factory that makes them.
 */
@Module
public abstract class ViewModelModule {

    @Binds
    abstract ViewModelProvider.Factory bindViewModelFactory(ViewModelFactory factory);

    @Multibinds
    abstract Map<Class<?>, ViewModel> viewModels();
}
