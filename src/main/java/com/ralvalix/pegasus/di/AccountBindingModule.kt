/*
 * Registers account-side screens with Dagger Android. Each @ContributesAndroidInjector method
 * generates an activity subcomponent so the activity can be field-injected. Each @Binds @IntoMap
 * method adds that screen's ViewModel to a map keyed by its class through ViewModelKey. A new
 * screen needs a contributor here and, if it has a ViewModel, a matching map binding.
 * WalletActivity and ThirdPartyActivity get injectors but no ViewModel entry in this module.
 */
package com.ralvalix.pegasus.di

import androidx.lifecycle.ViewModel
import com.mivitra.lib.library.anotation.ActivityScoped
import com.ralvalix.pegasus.ui.emergency.EmergencyActivity
import com.ralvalix.pegasus.ui.emergency.EmergencyViewModel
import com.ralvalix.pegasus.ui.emergency.add.EmergencyAddActivity
import com.ralvalix.pegasus.ui.emergency.add.EmergencyAddViewModel
import com.ralvalix.pegasus.ui.notification.NotificationActivity
import com.ralvalix.pegasus.ui.notification.NotificationModule
import com.ralvalix.pegasus.ui.notification.NotificationViewModel
import com.ralvalix.pegasus.ui.places.detail.PlaceDetailActivity
import com.ralvalix.pegasus.ui.places.detail.PlaceDetailViewModel
import com.ralvalix.pegasus.ui.profile.ProfileActivity
import com.ralvalix.pegasus.ui.profile.ProfileViewModel
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditActivity
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditViewModel
import com.ralvalix.pegasus.ui.refer.ReferActivity
import com.ralvalix.pegasus.ui.refer.ReferModule
import com.ralvalix.pegasus.ui.refer.ReferViewModel
import com.ralvalix.pegasus.ui.referral.ReferralActivity
import com.ralvalix.pegasus.ui.referral.ReferralViewModel
import com.ralvalix.pegasus.ui.third_party.ThirdPartyActivity
import com.ralvalix.pegasus.ui.third_party.ThirdPartyModule
import com.ralvalix.pegasus.ui.trip.option.act.OptionActivity
import com.ralvalix.pegasus.ui.trip.option.act.OptionViewModel
import com.ralvalix.pegasus.ui.wallet.WalletActivity
import com.ralvalix.pegasus.ui.wallet.topup.TopupActivity
import com.ralvalix.pegasus.ui.wallet.topup.TopupModule
import com.ralvalix.pegasus.ui.wallet.topup.TopupViewModel
import com.ralvalix.pegasus.ui.wallet.transaction_history.TransactionHistoryActivity
import com.ralvalix.pegasus.ui.wallet.transaction_history.TransactionHistoryViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** Wallet, profile, referral, emergency, inbox, place and trip-option screens. */
@Module
abstract class AccountBindingModule {
    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun walletActivity(): WalletActivity

    /**
     * TopupModule is installed only in this activity's subcomponent, so its bindings are visible
     * to TopupActivity and nowhere else.
     */
    @ActivityScoped
    @ContributesAndroidInjector(modules = [TopupModule::class])
    abstract fun topupActivity(): TopupActivity

    /**
     * By the same per-activity rule, ThirdPartyModule bindings exist only inside the
     * ThirdPartyActivity subcomponent.
     */
    @ActivityScoped
    @ContributesAndroidInjector(modules = [ThirdPartyModule::class])
    abstract fun thirdPartyActivity(): ThirdPartyActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun transactionHistoryActivity(): TransactionHistoryActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun profileActivity(): ProfileActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun profileEditActivity(): ProfileEditActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun referralActivity(): ReferralActivity

    /**
     * ReferModule bindings reach ReferActivity only, and ReferralActivity above shares none of
     * them.
     */
    @ActivityScoped
    @ContributesAndroidInjector(modules = [ReferModule::class])
    abstract fun referActivity(): ReferActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun emergencyActivity(): EmergencyActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun emergencyAddActivity(): EmergencyAddActivity

    /**
     * NotificationModule is likewise private to NotificationActivity's injector.
     */
    @ActivityScoped
    @ContributesAndroidInjector(modules = [NotificationModule::class])
    abstract fun notificationActivity(): NotificationActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun placeDetailActivity(): PlaceDetailActivity

    /**
     * OptionActivity shares no scoped bindings with the other screens, since each contributor
     * makes its own subcomponent.
     */
    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun optionActivity(): OptionActivity

    @Binds @IntoMap @ViewModelKey(TopupViewModel::class)
    abstract fun bindTopup(vm: TopupViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(TransactionHistoryViewModel::class)
    abstract fun bindTransactionHistory(vm: TransactionHistoryViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(ProfileViewModel::class)
    abstract fun bindProfile(vm: ProfileViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(ProfileEditViewModel::class)
    abstract fun bindProfileEdit(vm: ProfileEditViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(ReferralViewModel::class)
    abstract fun bindReferral(vm: ReferralViewModel): ViewModel

    /**
     * ReferViewModel and ReferralViewModel are separate keys, so each screen resolves its own
     * class.
     */
    @Binds @IntoMap @ViewModelKey(ReferViewModel::class)
    abstract fun bindRefer(vm: ReferViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(EmergencyViewModel::class)
    abstract fun bindEmergency(vm: EmergencyViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(EmergencyAddViewModel::class)
    abstract fun bindEmergencyAdd(vm: EmergencyAddViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(NotificationViewModel::class)
    abstract fun bindNotification(vm: NotificationViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(PlaceDetailViewModel::class)
    abstract fun bindPlaceDetail(vm: PlaceDetailViewModel): ViewModel

    /**
     * The map value type is ViewModel, so binding a class that does not extend it is rejected at
     * compile time.
     */
    @Binds @IntoMap @ViewModelKey(OptionViewModel::class)
    abstract fun bindOption(vm: OptionViewModel): ViewModel
}
