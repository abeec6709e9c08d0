package com.ralvalix.pegasus.ui.update

import android.content.Context
import android.content.Intent
import com.mivitra.lib.library.BusProvider
import com.ralvalix.pegasus.data.network.event.SocketEvent
import com.squareup.otto.Subscribe

/** Opens [UpdateActivity] whichever screen is shown when the server forces an update. */
object ForceUpdateWatcher {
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
        }
    }
}
