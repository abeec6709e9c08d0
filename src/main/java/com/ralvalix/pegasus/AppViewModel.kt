/*
 * Base ViewModel that screens extend to share loading and error signals, banner fetching and a
 * lazily built map provider. Subclasses use the injected repository and register Rx subscriptions
 * through addDisposable. onCleared releases those subscriptions and the map provider together.
 * Banner and map-token requests run in viewModelScope, so they stop when the ViewModel is cleared.
 */
package com.ralvalix.pegasus

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvalix.pegasus.data.model.Banner
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.data.source.remote.ServiceUtils
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import com.mivitra.mapprovider.MapProvider2
import com.mivitra.mapprovider.database.LocationDB
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject

abstract class AppViewModel protected constructor() : ViewModel() {
    val loader = SingleLiveEvent<Boolean>()
    val error = SingleLiveEvent<Throwable>()
    val banners = SingleLiveEvent<List<Banner>>()

    protected var mFirstLoad = true

    @Inject
    lateinit var repository: Repository

    internal var mapProvider: MapProvider2? = null
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Reads through the lateinit repository, so it throws if accessed before injection has set
     * that field.
     */
    val locationMode: Int
        get() = repository.locationMode

    override fun onCleared() {
        super.onCleared()
        mFirstLoad = true
        mCompositeDisposable.clear()
        mapProvider?.clean()
    }

    open fun resume(context: Context) {}
    fun showLoading() {
        loader.value = true
    }

    fun closeLoading() {
        loader.value = false
    }

    /**
     * Posts null rather than a Throwable, so observers of error must handle a null value.
     */
    fun showLoadingError() {
        error.value = null
    }

    protected fun addDisposable(disposable: Disposable) {
        mCompositeDisposable.add(disposable)
    }

    fun getMapToken(repository: Repository) {
        val queries = ServiceUtils.getTokenMap(repository.deviceToken)
        viewModelScope.networkBoundResource({
            repository.getMapToken(queries)
        })
    }

    /**
     * Builds the provider on the first call and caches it in mapProvider; later calls return that
     * instance and ignore the context and repository passed in.
     */
    fun getMapProvider(context: Context, repository: Repository): MapProvider2 =
            mapProvider
                    ?: MapProvider2(
                            LocationDB.getInstance(context).isInChina,
                            repository.serverLocation,
                            repository.fleetId,
                            repository.tokenMap,
                            "android_v3_apptaxi",
                            repository.googleKey
                    )
                            .also { mapProvider = it }

    /**
     * Fetches only when both the screen's flag on AppActivity2 and repository.isBannersON are
     * true; otherwise banners keeps its last value.
     */
    fun getBanners(applyTo: Banner.ApplyTo) {
        if (when (applyTo) {
                    Banner.ApplyTo.HOME -> AppActivity2.isShowBannerHome
                    Banner.ApplyTo.OTHER -> AppActivity2.isShowBannerOther
                } && repository.isBannersON) {
            viewModelScope.networkBoundResource2({
                repository.getBanners()
            }, { banners ->
                this.banners.value = banners
                        .filter {
                            // Keeps a banner only if it targets applyTo and activate is true;
                            // elvis binds tighter than &&, so a null activate counts as false.
                            it.apply == applyTo && it.activate ?: false
                        }
            })
        }
    }
}
