/*
 * Registers a Dagger Android injector for TermFragment, with one instance per fragment scope.
 */
package com.ralvalix.pegasus.ui.term

import com.mivitra.lib.library.anotation.FragmentScoped

import dagger.Module
import dagger.android.ContributesAndroidInjector

@Module
internal abstract class TermModule {

    @FragmentScoped
    @ContributesAndroidInjector
    internal abstract fun termFragment(): TermFragment
}
