/*
 * Gives ThirdPartyFragment a Dagger injector and provides, per activity scope, the top-up response
 * stored in ThirdPartyActivity's intent under "TopUpGCashResponse".
 */
package com.ralvalix.pegasus.ui.third_party

import com.ralvalix.pegasus.data.network.response.TopUpResponse
import com.mivitra.lib.library.anotation.ActivityScoped
import com.mivitra.lib.library.anotation.FragmentScoped

import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector

import kotlin.jvm.JvmStatic

@Module
abstract class ThirdPartyModule {

    @ContributesAndroidInjector
    @FragmentScoped
    abstract fun thirdPartyFragment(): ThirdPartyFragment

    @Module
    companion object {
        @ActivityScoped
        @Provides
        @JvmStatic
        internal fun url3rd(
            activity: ThirdPartyActivity
        ): TopUpResponse.Response {
            // The extra is cast without a check, so a missing extra or one of another type throws
            // here.
            return activity.intent.getSerializableExtra("TopUpGCashResponse") as TopUpResponse.Response
        }
    }
}
