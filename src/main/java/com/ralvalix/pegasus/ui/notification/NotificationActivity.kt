/*
 * Hosts NotificationFragment and adds it only on first creation, because the fragment manager
 * restores it later. Back presses go to the fragment first: when its back() returns true, the
 * press stops there.
 */
package com.ralvalix.pegasus.ui.notification

import android.os.Bundle
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.util.replaceFragmentInActivity

/** Hosts the inbox; back leaves an open message for the list first. */
class NotificationActivity : AppActivity2<NotificationViewModel>() {

    override fun getViewModel(): Class<NotificationViewModel> = NotificationViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.notification_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) replaceFragmentInActivity(NotificationFragment(), R.id.flNotification)
    }

    override fun onBackPressed() {
        // A missing fragment counts as not handled, so the activity closes.
        val fragment = supportFragmentManager.findFragmentById(R.id.flNotification) as? NotificationFragment
        if (fragment?.back() != true) super.onBackPressed()
    }
}
