/*
 * Builds JSON request bodies for listing cards, deleting cards and setting a default card, and
 * sends each through networkBoundResource on viewModelScope. List and delete responses reach the
 * UI through one-shot live events, with the loading state shown before the request and closed or
 * turned to an error in the callbacks. The other methods pass straight through to the repository
 * for locally stored cards, defaults and gateway flags.
 */
package com.ralvalix.pegasus.ui.payment_method

import android.text.TextUtils

import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.fleet.PaymentMethod
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.data.network.response.DeleteCardResponse
import com.ralvalix.pegasus.data.network.response.ListCardResponse
import com.ralvalix.pegasus.util.networkBoundResource
import com.mivitra.lib.library.SingleLiveEvent

import org.json.JSONArray
import org.json.JSONObject

import javax.inject.Inject

class CardViewModel @Inject constructor(): AppViewModel() {

    /**
     * Set only in getListCard's success callback, so each list response reaches its observer once.
     */
    val listCardObservable =
        SingleLiveEvent<ListCardResponse>()

    val deleteCardObservable =
        SingleLiveEvent<DeleteCardResponse>()

    /**
     * A null latLng sends an empty JSON object with no "geo" key.
     */
    fun getListCard(latLng: LatLng?) {
        showLoading()
        val json = JSONObject()
        latLng?.let {
            // Longitude goes first, so LatLng(10.5, 106.7) becomes [106.7, 10.5].
            val arrayGeo = JSONArray().apply {
                put(it.longitude)
                put(it.latitude)
            }
            json.put("geo", arrayGeo)
        }
        // The persist step passes cards and paymentClearanceHouses with !!, so it needs both to be
        // non-null in the response.
        networkBoundResource(viewModelScope,
            fetch = { repository.getListCardAsync(json) },
            onFetchSuccess = { response ->
                closeLoading()
                listCardObservable.value = response
            },
            persistFunc = { response ->
                repository.addCreditCards(response.cards!!, response.paymentClearanceHouses!!)
            },
            onFetchFailed = {
                showLoadingError()
            }
        )
    }

    fun isRequireCreditCardBooking(): Boolean {
        return repository.isRequireCreditCardBooking()
    }

    /**
     * The array is sent under "listCard", and the result reaches deleteCardObservable; the local
     * store is changed only through deleteCardLocal.
     */
    fun deleteCard(jsonArray: JSONArray) {
        showLoading()
        val json = JSONObject()
        json.put("listCard", jsonArray)

        networkBoundResource(viewModelScope,
            fetch = { repository.deleteCard(json) },
            onFetchSuccess = { response ->
                closeLoading()
                deleteCardObservable.value = response
            },
            onFetchFailed = {
                showLoadingError()
            }
        )
    }

    /**
     * A null or empty id does nothing; otherwise the request is sent with no loading indicator and
     * no success or failure callbacks.
     */
    fun setDefaultCard(cardID: String?) {
        cardID?.let {
            if (!TextUtils.isEmpty(it)) {
                val json = JSONObject()
                json.put("cardId", it)

                networkBoundResource(viewModelScope, fetch = {
                    repository.setDefaultCard(json)
                })
            }
        }
    }

    fun deleteCardLocal(creditCard: CreditCard, token: String?) {
        repository.deleteCardLocal(creditCard, token)
    }

    /**
     * Nulls from the repository are dropped, and the result is a new mutable list that
     * CardAdapterRecy's remove can shrink.
     */
    fun getCreditCards(isAffiliate: Boolean): MutableList<CreditCard> {
        return repository.getCreditCards(isAffiliate).filterNotNull().toMutableList()
    }

    fun getPaymentMethods(card: String): PaymentMethod? {
        return repository.getPaymentMethod(card)
    }

    /**
     * Loading is closed first; isAffiliate picks the Cross variant of the default update.
     */
    fun updateCardDefault(localToken: String, isAffiliate: Boolean) {
        closeLoading()
        if (!isAffiliate) {
            repository.updateCreditCardDefault(localToken)
        } else {
            repository.updateCreditCardDefaultCross(localToken)
        }
    }

    fun isMultiGateway(): Boolean {
        return repository.isMultiGateWay()
    }
}
