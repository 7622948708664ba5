package com.raltalor.purple.android.app.purple

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import com.raltalor.purple.android.app.ContentAccessCheckDelegate
import com.raltalor.purple.android.core.KioskContext
import com.raltalor.purple.android.kiosk.purple.PurpleKioskContext
import com.raltalor.purple.android.kiosk.purple.entitlement.EntitlementAuthInterceptor
import dagger.Lazy
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet
import okhttp3.Interceptor

/**
 * Bindings AppModule's providers need besides its own: the platform's services, the kiosk's
 * access check, and the sign-in token on the app's requests.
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

    /** The kiosk's sign-in token rides on the app's requests; the kiosk is reached on the first one. */
    @Provides
    @IntoSet
    fun provideEntitlementAuthInterceptor(kioskContext: Lazy<KioskContext>): Interceptor =
        EntitlementAuthInterceptor { (kioskContext.get() as PurpleKioskContext).entitlementManager }
}
