/*
 * Dagger builds this graph from AppModule and SystemServicesModule plus the given PushComponent,
 * and the builder needs both the Application and the PushComponent before build(). The inject
 * methods fill the @Inject fields of the application and of the two activities.
 * activityComponent() yields the graph that BaseFragment and BaseDialogFragment inject from in
 * onAttach.
 */
package com.raltalor.purple.android.app.purple

import android.app.Application
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.app.purple.kiosk.PurpleKioskActivity
import com.raltalor.purple.android.app.purple.presenter.PurplePresenterActivity
import com.raltalor.purple.android.app.purple.push.PushComponent
import com.raltalor.purple.android.di.PresenterDependencies
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

/**
 * The app's Dagger component: the app-wide singletons of [AppModule], with the push provider's
 * [PushComponent] as a dependency.
 */
@Singleton
@Component(modules = [AppModule::class, SystemServicesModule::class], dependencies = [PushComponent::class])
interface AppComponent : PresenterDependencies {

    fun inject(application: PurpleApplication)

    fun inject(activity: PurpleKioskActivity)

    fun inject(activity: PurplePresenterActivity)

    fun pushComponentDependencies(): PushComponent.Dependencies

    fun activityComponent(): ActivityComponent

    @Component.Builder
    interface Builder {
        /**
         * Makes the Application injectable, and SystemServicesModule's providers take it as input.
         */
        @BindsInstance
        fun application(application: Application): Builder

        fun pushComponent(pushComponent: PushComponent): Builder

        fun build(): AppComponent
    }
}
