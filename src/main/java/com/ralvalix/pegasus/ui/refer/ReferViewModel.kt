/*
 * Asks the repository for the current fleet's share content and passes its social-media part to
 * observers through a one-shot event, with a loading state shown while the request runs.
 */
package com.ralvalix.pegasus.ui.refer

import androidx.lifecycle.viewModelScope
import com.mivitra.lib.library.SingleLiveEvent
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.network.response.ReferResponse
import com.ralvalix.pegasus.util.networkBoundResource2
import javax.inject.Inject

/** Loads the fleet's refer-a-friend text. */
class ReferViewModel @Inject constructor() : AppViewModel() {
    val shareObserver = SingleLiveEvent<ReferResponse.SocialMedia?>()

    fun getContentShare() {
        showLoading()
        networkBoundResource2(viewModelScope, { repository.getContentShare(repository.fleetId) }, {
            closeLoading()
            shareObserver.value = it.socialMedia
        }, null, {
            showLoadingError()
            // A failed request still fires the event, with no payload, so an observer waiting for
            // the share text is not left waiting.
            shareObserver.call()
        })
    }
}
