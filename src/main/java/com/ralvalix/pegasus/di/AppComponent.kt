/*
 * Root singleton Dagger graph for App, assembled from the application, data and screen-binding
 * modules. The factory builds it from the App instance, which it then injects.
 */
package com.ralvalix.pegasus.di

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.ralvalix.pegasus.App
import dagger.Binds
import dagger.Component
import dagger.Module
import dagger.android.AndroidInjector
import dagger.android.support.AndroidSupportInjectionModule
import javax.inject.Singleton

@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, AppModule::class, DataModule::class,
    HomeBindingModule::class, BookingBindingModule::class, AccountBindingModule::class])
interface AppComponent : AndroidInjector<App> {
    @Component.Factory
    interface Factory : AndroidInjector.Factory<App>
}

@Module
abstract class AppModule {
    /**
     * Any request for a Context receives the App instance, so the context is application-wide.
     */
    @Binds
    abstract fun context(app: App): Context

    @Binds
    abstract fun viewModelFactory(factory: ViewModelFactory): ViewModelProvider.Factory
}
