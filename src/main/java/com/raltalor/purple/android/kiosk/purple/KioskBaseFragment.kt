package com.raltalor.purple.android.kiosk.purple

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.raltalor.purple.android.app.ScreenConfig
import com.raltalor.purple.android.di.EventBus
import com.raltalor.purple.android.util.ToolbarProvider
import javax.inject.Inject

/**
 * Base of the kiosk's screens: takes the kiosk's component when attached (the kiosk first, then
 * the screen's own injection), builds its content view through [onCreateContentView] and lets the
 * screen save and drop what it holds of that view.
 */
abstract class KioskBaseFragment @JvmOverloads constructor(needsInjection: Boolean = true) :
    DependencyInjectedFragment(needsInjection), ToolbarProvider {

    /** The kiosk's event bus. */
    protected lateinit var eventBus: EventBus

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Final so the kiosk is initialised and the event bus set before a screen's own injection
     * runs; screens inject in injectDependencies instead.
     */
    final override fun onComponentResolved(component: FragmentComponent) {
        eventBus = component.initialize().eventBus
        injectDependencies(component)
    }

    /** Injects the screen's own members from the kiosk's component. */
    protected abstract fun injectDependencies(component: FragmentComponent)

    protected abstract fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    /** The content view is gone: the screen drops its references to it. */
    protected open fun onViewDestroyed() {
    }

    /** The host has put new arguments into the screen's arguments (the screen was asked for again). */
    open fun onArgumentsChanged() {
    }

    /** Saves the state of the screen's content view. */
    protected open fun onSaveViewState(outState: Bundle) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        onCreateContentView(inflater, container, savedInstanceState)

    override fun onDestroyView() {
        // Called before super, so screens drop their references while the view still exists.
        onViewDestroyed()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onSaveInstanceState can come while no view exists, as for a screen on the back stack;
        // the view's state is then not saved.
        if (isViewAvailable()) {
            onSaveViewState(outState)
        }
    }

    /** Whether the content view exists. */
    fun isViewAvailable(): Boolean = view != null

    override fun getScreenConfig(): ScreenConfig? = null
}
