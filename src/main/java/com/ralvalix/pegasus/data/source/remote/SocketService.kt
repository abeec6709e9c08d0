/*
 * Android service that flags itself as running and, when created, signs the stored user back into
 * the repository unless it is already connected.
 */
package com.ralvalix.pegasus.data.source.remote

import android.content.Intent
import android.os.IBinder
import com.ralvalix.pegasus.data.source.Repository
import dagger.android.DaggerService
import javax.inject.Inject

/** Keeps the socket session: on start it connects and signs the stored user in again. */
class SocketService : DaggerService() {
    @Inject
    lateinit var repository: Repository

    override fun onCreate() {
        super.onCreate()
        // The flag is set before the early returns, so it is true even when no login happens.
        isRunning = true
        if (repository.connected) return
        val user = repository.getUserInfo() ?: return
        repository.login(user.getUserLogin(this).put("verifyCode", "1"), null)
    }

    /**
     * START_STICKY has the system recreate the service after a kill, which runs onCreate and its
     * login again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var isRunning: Boolean = false
    }
}
