package com.ralvalix.pegasus

import com.google.firebase.FirebaseApp
import com.ralvalix.pegasus.di.DaggerAppComponent
import dagger.android.AndroidInjector
import dagger.android.support.DaggerApplication

class App : DaggerApplication() {
    override fun onCreate() {
        super.onCreate()
        // No manifest merger brings Firebase's init provider: start it from the app's own options.
        FirebaseApp.initializeApp(this)
    }

    override fun applicationInjector(): AndroidInjector<out DaggerApplication> =
            DaggerAppComponent.factory().create(this)
}
