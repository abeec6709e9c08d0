package com.ralvalix.pegasus.ui.update

import android.content.Context
import android.content.Intent
import com.mivitra.lib.library.BusProvider
import com.ralvalix.pegasus.data.network.event.SocketEvent
import com.ralvalix.pegasus.ui.sign.SignInActivity
import com.squareup.otto.Subscribe

/** Opens [UpdateActivity] when the server forces an update, or the launcher when it signs the passenger out, whichever screen is shown. */
object ForceUpdateWatcher {
    private val KICK_OUTS = setOf("duplicatedAccount", "deletedAccount", "serverMsg", "doAnything")
    private var context: Context? = null

    fun watch(context: Context) {
        if (this.context == null) BusProvider.getInstance().register(this)
        this.context = context.applicationContext
    }

    @Subscribe
    fun onSocketEvent(event: SocketEvent) {
        val context = context ?: return
        if (event.action == SocketEvent.ACTION_FORCE_UPDATE_APP) {
            context.startActivity(UpdateActivity.getIntent(context, event.data, event.whatIsNew, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else if (event.status in KICK_OUTS || event.action == SocketEvent.ACTION_DUPLICATE_ACCOUNT) {   // the socket cleared the store: back to sign-in
            context.startActivity(Intent(context, SignInActivity::class.java).putExtra(SignInActivity.EXTRA_MESSAGE, event.data)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }
}
