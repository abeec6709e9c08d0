/*
 * Registers booking-flow screens with Dagger Android. Each contributor gives an activity its own
 * @ActivityScoped injector subcomponent, and each @Binds @IntoMap adds that screen's ViewModel to
 * the map keyed by its class. A new screen needs both parts to be injectable and to get its
 * ViewModel.
 */
package com.ralvalix.pegasus.di

import androidx.lifecycle.ViewModel
import com.mivitra.lib.library.anotation.ActivityScoped
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailViewModel
import com.ralvalix.pegasus.ui.card.AddCardActivity
import com.ralvalix.pegasus.ui.card.AddCardViewModel
import com.ralvalix.pegasus.ui.messages.MessagesActivity
import com.ralvalix.pegasus.ui.messages.MessagesModule
import com.ralvalix.pegasus.ui.messages.MessagesViewModel
import com.ralvalix.pegasus.ui.payment_completed.PaymentCompletedActivity
import com.ralvalix.pegasus.ui.payment_completed.PaymentCompletedViewModel
import com.ralvalix.pegasus.ui.payment_method.CardActivity
import com.ralvalix.pegasus.ui.payment_method.CardModule
import com.ralvalix.pegasus.ui.payment_method.CardViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap

/** Booking detail, chat, payment methods, add card and the after-trip screen. */
@Module
abstract class BookingBindingModule {
    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun myBookDetailActivity(): MyBookDetailActivity

    /**
     * MessagesModule is installed only in the MessagesActivity subcomponent, so its bindings are
     * not visible elsewhere.
     */
    @ActivityScoped
    @ContributesAndroidInjector(modules = [MessagesModule::class])
    abstract fun messagesActivity(): MessagesActivity

    /**
     * CardModule is likewise private to CardActivity, and AddCardActivity below gets no extra
     * module.
     */
    @ActivityScoped
    @ContributesAndroidInjector(modules = [CardModule::class])
    abstract fun cardActivity(): CardActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun addCardActivity(): AddCardActivity

    @ActivityScoped
    @ContributesAndroidInjector
    abstract fun paymentCompletedActivity(): PaymentCompletedActivity

    /**
     * Map keys must be unique across all modules of the component, so MyBookDetailViewModel can be
     * bound only once.
     */
    @Binds
    @IntoMap
    @ViewModelKey(MyBookDetailViewModel::class)
    abstract fun bindMyBookDetail(vm: MyBookDetailViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(MessagesViewModel::class)
    abstract fun bindMessages(vm: MessagesViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(CardViewModel::class)
    abstract fun bindCard(vm: CardViewModel): ViewModel

    /**
     * AddCardViewModel and CardViewModel are separate keys, so each screen resolves its own class.
     */
    @Binds
    @IntoMap
    @ViewModelKey(AddCardViewModel::class)
    abstract fun bindAddCard(vm: AddCardViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PaymentCompletedViewModel::class)
    abstract fun bindPaymentCompleted(vm: PaymentCompletedViewModel): ViewModel
}
