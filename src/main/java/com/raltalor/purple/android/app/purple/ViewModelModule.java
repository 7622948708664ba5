/*
 * Dagger module that makes ViewModelFactory the app's ViewModelProvider.Factory and fills the
 * class-keyed view model map that the factory reads. Each @Provides @IntoMap method adds one entry
 * under its @ClassKey, and Dagger supplies that method's arguments from the graph. The factory can
 * build a view model only if a method here registers its class.
 */
package com.raltalor.purple.android.app.purple;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.raltalor.purple.android.app.bookmarks.BookmarkManager;
import com.raltalor.purple.android.app.config.ConfigurationManager;
import com.raltalor.purple.android.app.config.DynamicConfigManager;
import com.raltalor.purple.android.app.purple.bookmarks.BookmarksViewModel;
import com.raltalor.purple.android.app.purple.onboarding.OnboardingViewModel;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.internal.persistence.PersistentDataService;

import java.util.Map;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;
import dagger.multibindings.Multibinds;

/**
 * The screens' view models, each bound into the map by its class, and the factory that makes them.
 */
@Module
public abstract class ViewModelModule {

    /**
     * Any code asking for the framework's factory interface receives ViewModelFactory.
     */
    @Binds
    abstract ViewModelProvider.Factory bindViewModelFactory(ViewModelFactory factory);

    /**
     * Declares the map even when it has no entries, so injecting it never fails for lack of a
     * binding.
     */
    @Multibinds
    abstract Map<Class<?>, ViewModel> viewModels();

    /**
     * The key must match the class of the returned object, because the factory casts the
     * provider's result to the key class.
     */
    @Provides
    @IntoMap
    @ClassKey(OnboardingViewModel.class)
    static ViewModel provideOnboardingViewModel(final PersistentDataService persistentDataService, final ConfigurationManager configurationManager, final DynamicConfigManager dynamicConfigManager) {
        return new OnboardingViewModel(persistentDataService, configurationManager, dynamicConfigManager);
    }

    @Provides
    @IntoMap
    @ClassKey(BookmarksViewModel.class)
    static ViewModel provideBookmarksViewModel(final BookmarkManager bookmarkManager, final KioskContext kioskContext) {
        return new BookmarksViewModel(bookmarkManager, kioskContext);
    }
}
