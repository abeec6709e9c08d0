/*
 * Wires the messages screen for Dagger: MessagesFragment gets its own fragment-scoped injector,
 * and the booking id is taken from the activity's launch intent.
 */
package com.ralvalix.pegasus.ui.messages

import com.mivitra.lib.library.anotation.ActivityScoped
import com.mivitra.lib.library.anotation.FragmentScoped
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector

/**
 * Dagger module that binds [MessagesFragment] and provides the booking id of [MessagesActivity].
 */
@Module
abstract class MessagesModule {


    @FragmentScoped
    @ContributesAndroidInjector
    abstract fun messagesFragment(): MessagesFragment


    @Module
    companion object {

        @ActivityScoped
        @Provides
        @JvmStatic
        internal fun bookId(activity: MessagesActivity):
                String{
            // The "bookId" extra must be present, because a missing extra makes the non-null
            // assertion throw during injection.
            return activity.intent.getStringExtra("bookId")!!
        }

    }
}
