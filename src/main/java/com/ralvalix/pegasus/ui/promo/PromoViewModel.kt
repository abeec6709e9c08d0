/*
 * Loads the passenger's promo list and adds codes through the repository, showing loading around
 * each call. The list loads once on first resume, and a successful add reloads it so the screen
 * also lists the new code.
 */
package com.ralvalix.pegasus.ui.promo

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.mivitra.lib.library.SingleLiveEvent
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.Promo
import com.ralvalix.pegasus.data.network.response.PromoResponse
import com.ralvalix.pegasus.util.networkBoundResource
import org.json.JSONObject
import javax.inject.Inject

/** The passenger's promos and adding one by its code. */
class PromoViewModel @Inject constructor() : AppViewModel() {
    val listPromoObservable = SingleLiveEvent<List<Promo>>()
    val addPromoObservable = SingleLiveEvent<PromoResponse>()

    override fun resume(context: Context) {
        super.resume(context)
        // The flag limits the automatic fetch to the first resume.
        if (mFirstLoad) {
            mFirstLoad = false
            getListPromo()
        }
    }

    fun getListPromo() {
        showLoading()
        networkBoundResource(viewModelScope, { repository.listPromoCodeAsync() }, {
            closeLoading()
            // A null list is sent as an empty one.
            listPromoObservable.value = it.list.orEmpty()
        }, null, {
            closeLoading()
            showLoadingError()
        })
    }

    fun addPromoCode(code: String) {
        val queries = JSONObject()
        queries.put("fleetId", repository.fleetId)
        // userId is sent as null when no user info is stored.
        queries.put("userId", repository.userInfo?.userId)
        queries.put("promoCode", code)
        showLoading()
        networkBoundResource(viewModelScope, { repository.addPromoCode(queries) }, {
            closeLoading()
            addPromoObservable.value = it
            // The list is reloaded only after a successful add.
            if (it.returnCode == 1) getListPromo()
        }, null, {
            closeLoading()
            // A failed request still emits an empty response, so the screen gets an answer instead
            // of waiting.
            addPromoObservable.value = PromoResponse()
        })
    }
}
