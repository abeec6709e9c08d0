/*
 * Dagger module for the notification screen that contributes a fragment-scoped injector for
 * NotificationFragment and gives activity-scoped values read from the hosting
 * NotificationActivity's intent, both nullable.
 */
package com.ralvalix.pegasus.ui.notification

import com.ralvalix.pegasus.data.model.Notification
import com.mivitra.lib.library.anotation.ActivityScoped
import com.mivitra.lib.library.anotation.FragmentScoped
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import kotlin.jvm.JvmStatic

@Module
abstract class NotificationModule {

    @FragmentScoped
    @ContributesAndroidInjector
    internal abstract fun notificationFragment(): NotificationFragment

    @Module
    companion object {
        @ActivityScoped
        @Provides
        @JvmStatic
        fun notification(activity: NotificationActivity): Notification? {
            // The safe cast as? yields null when the "new_inbox" extra is absent or is not a
            // Notification.
            return activity.intent?.getSerializableExtra("new_inbox") as? Notification
        }

        @ActivityScoped
        @Provides
        @JvmStatic
        fun inboxContentId(activity: NotificationActivity): String? {
            return activity.intent.getStringExtra("inboxId")
        }
    }
}
