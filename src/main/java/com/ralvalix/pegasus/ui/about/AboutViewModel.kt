/*
 * Feeds AboutActivity. The fleet name and phone come straight from the repository; the about
 * setting comes from one request made on the first resume.
 */
package com.ralvalix.pegasus.ui.about

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.mivitra.lib.library.SingleLiveEvent
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.fleet.FleetInfo
import com.ralvalix.pegasus.util.networkBoundResource2
import javax.inject.Inject

/** Loads the fleet's about setting (its own terms and privacy pages) and keeps it in the store. */
class AboutViewModel @Inject constructor() : AppViewModel() {
    val aboutObservable = SingleLiveEvent<FleetInfo.AboutSetting?>()
    val fleetName: String
        get() = repository.fleetName
    val fleetPhone: String
        get() = repository.fleetPhone

    override fun resume(context: Context) {
        super.resume(context)
        // mFirstLoad makes later resumes keep what is already shown instead of calling again.
        if (mFirstLoad) {
            mFirstLoad = false
            getAboutSetting()
        }
    }

    fun getAboutSetting() {
        val queries = hashMapOf<String, Any>("fleetId" to repository.fleetId)
        showLoading()
        // The first callback publishes the server's response and the next stores it. The last
        // publishes whatever setting is already stored. Both publishing paths close the loading.
        networkBoundResource2(viewModelScope, { repository.getAboutSetting(queries) }, {
            closeLoading()
            aboutObservable.value = it.response
        }, { repository.addAboutSetting(it.response) }, {
            closeLoading()
            aboutObservable.value = repository.aboutSetting
        })
    }
}
