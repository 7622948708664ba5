package com.raltalor.purple.android.app.purple

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import com.raltalor.purple.android.app.ContentAccessCheckDelegate
import com.raltalor.purple.android.core.KioskContext
import dagger.Module
import dagger.Provides

/**
 * Bindings AppModule's providers need besides its own: the platform's services, and the kiosk's
 * access check.
 */
@Module
object SystemServicesModule {

    @Provides
    fun provideResources(application: Application): Resources = application.resources

    @Provides
    fun provideConnectivityManager(application: Application): ConnectivityManager =
        application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Provides
    fun provideContentAccessCheckDelegate(kioskContext: KioskContext): ContentAccessCheckDelegate =
        kioskContext as ContentAccessCheckDelegate
}
