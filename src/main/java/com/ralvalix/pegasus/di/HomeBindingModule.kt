/*
 * Tells Dagger's Android injection which activities can be injected and with which extra modules,
 * and registers their view models into the map that ViewModelFactory reads. Each
 * @ContributesAndroidInjector method gives its activity its own @ActivityScoped subcomponent, so
 * scoped objects live as long as that activity. Each @Binds @IntoMap method adds one entry keyed
 * by a view model class, backed by that view model's @Inject constructor. HomeModule is installed
 * only in HomeActivity's subcomponent, so NewBookFragment can be injected only inside
 * HomeActivity.
 */
package com.ralvalix.pegasus.di

import androidx.lifecycle.ViewModel
import com.mivitra.lib.library.anotation.ActivityScoped
import com.mivitra.lib.library.anotation.FragmentScoped
import com.ralvalix.pegasus.ui.about.AboutActivity
import com.ralvalix.pegasus.ui.about.AboutViewModel
import com.ralvalix.pegasus.ui.book.list.ListBookingViewModel
import com.ralvalix.pegasus.ui.book.list.MyBookingActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.home.HomeViewModel
import com.ralvalix.pegasus.ui.promo.PromoActivity
import com.ralvalix.pegasus.ui.promo.PromoViewModel
import com.ralvalix.pegasus.ui.sign.SignInActivity
import com.ralvalix.pegasus.ui.sign.SignInViewModel
import com.ralvalix.pegasus.ui.term.TermActivity
import com.ralvalix.pegasus.ui.term.TermModule
import com.ralvalix.pegasus.ui.term.TermViewModel
import com.ralvalix.pegasus.ui.trip.NewBookFragment
import com.ralvalix.pegasus.ui.update.UpdateActivity
import com.ralvalix.pegasus.ui.update.UpdateModule
import com.ralvalix.pegasus.ui.update.UpdateViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** Sign in, update prompt, terms, about, home with its booking form, promo and my bookings. */
@Module
abstract class HomeBindingModule {
    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun signInActivity(): SignInActivity

    @ActivityScoped
    @ContributesAndroidInjector(modules = [UpdateModule::class])
    abstract fun updateActivity(): UpdateActivity

    @ActivityScoped
    @ContributesAndroidInjector(modules = [TermModule::class])
    abstract fun termActivity(): TermActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun aboutActivity(): AboutActivity

    @ActivityScoped
    @ContributesAndroidInjector(modules = [HomeModule::class])
    abstract fun homeActivity(): HomeActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun promoActivity(): PromoActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun myBookingActivity(): MyBookingActivity

    /**
     * The key should be the exact class the activity asks for; otherwise ViewModelFactory falls
     * back to the first assignable entry.
     */
    @Binds
    @IntoMap
    @ViewModelKey(SignInViewModel::class)
    abstract fun bindSignIn(vm: SignInViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(UpdateViewModel::class)
    abstract fun bindUpdate(vm: UpdateViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(TermViewModel::class)
    abstract fun bindTerm(vm: TermViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(AboutViewModel::class)
    abstract fun bindAbout(vm: AboutViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(HomeViewModel::class)
    abstract fun bindHome(vm: HomeViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PromoViewModel::class)
    abstract fun bindPromo(vm: PromoViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ListBookingViewModel::class)
    abstract fun bindListBooking(vm: ListBookingViewModel): ViewModel
}

/** HomeActivity's fragments. */
@Module
abstract class HomeModule {
    /**
     * FragmentScoped gives the fragment a scope nested within HomeActivity's.
     */
    @FragmentScoped
    @ContributesAndroidInjector
    abstract fun newBookFragment(): NewBookFragment
}
