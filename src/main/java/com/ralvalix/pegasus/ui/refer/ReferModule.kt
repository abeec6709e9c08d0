/*
 * Dagger module that generates a fragment-scoped Android injector so ReferFragment can receive
 * dependencies.
 */
package com.ralvalix.pegasus.ui.refer

import com.mivitra.lib.library.anotation.FragmentScoped
import dagger.Module
import dagger.android.ContributesAndroidInjector

@Module
abstract class ReferModule {

    @FragmentScoped
    @ContributesAndroidInjector
    internal abstract fun referFragment(): ReferFragment
}
