package com.ralvalix.pegasus.ui.payment_method

import com.mivitra.lib.library.anotation.FragmentScoped
import com.ralvalix.pegasus.ui.payment_method.list_card_frag.ListCardFragment
import dagger.Module
import dagger.android.ContributesAndroidInjector

/** Dagger module of [CardActivity]: the injector of its card list. */
@Module
abstract class CardModule {
    @FragmentScoped
    @ContributesAndroidInjector
    abstract fun listCardFragment(): ListCardFragment
}
