package com.ralvalix.pegasus

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.mivitra.lib.library.BusProvider
import com.ralvalix.pegasus.data.source.remote.SocketService
import dagger.android.support.DaggerAppCompatActivity
import javax.inject.Inject

/**
 * Base of the app's screens: injects the screen, shows [getDefaultLayout], creates the view model
 * of [getViewModel] and registers the screen on the bus while it is shown.
 */
abstract class AppActivity2<VM : AppViewModel> : DaggerAppCompatActivity() {
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    private var presenter: VM? = null

    abstract fun getViewModel(): Class<VM>
    abstract fun getDefaultLayout(): Int

    fun getPresenter(): VM? = presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ViewModelProvider(this, viewModelFactory).get(getViewModel())
        setContentView(getDefaultLayout())
        BusProvider.getInstance().register(this)
    }

    override fun onResume() {
        super.onResume()
        presenter?.resume(this)
    }

    override fun onDestroy() {
        BusProvider.getInstance().unregister(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    /** Starts the socket service unless it runs already. */
    fun startServiceNotRunning() {
        if (!SocketService.isRunning) startService(Intent(this, SocketService::class.java))
    }

    companion object {
        @JvmStatic
        var isShowBannerHome = false
        @JvmStatic
        var isShowBannerOther = false
    }
}
