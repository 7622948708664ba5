package com.raltalor.purple.android.kiosk.purple

import android.content.Context
import com.raltalor.purple.android.util.BaseFragment

/**
 * Base class for injecting a component or component provider.
 *
 * When attached, this fragment looks for a component provider on the parent fragment or the attached context.
 *
 * If a component provider is available, the fragment injects its component; otherwise an exception is thrown.
 *
 * @param needsInjection Whether the component needs injecting or not.
 */
abstract class DependencyInjectedFragment(private val needsInjection: Boolean = true) : BaseFragment() {

    /**
     * Injection runs before super.onAttach so dependencies exist before any base-class attach
     * logic runs.
     */
    override fun onAttach(context: Context) {
        if (needsInjection) {
            injectComponent(context)
        }
        super.onAttach(context)
    }

    protected open fun injectComponent(context: Context) {
        val fragment = parentFragment
        // The parent fragment's provider is checked before the context's, so nested fragments use
        // their parent's component.
        val component = when {
            fragment is ComponentProvider -> {
                fragment.provideFragmentComponent()
            }
            context is ComponentProvider -> {
                context.provideFragmentComponent()
            }
            else -> {
                // Neither the parent nor the context supplies a component, so attachment fails
                // with a message naming the class.
                throw IllegalStateException("Unknown parent fragment or context for ${javaClass.`package`?.name ?: ""}.${javaClass.simpleName}: $fragment / $context")
            }
        }
        onComponentResolved(component)
    }

    protected abstract fun onComponentResolved(component: FragmentComponent)

}
