/*
 * Runs the wallet top-up requests for the UI: listing cards, making a top-up payment, loading
 * wallet info and loading default values, each launched in viewModelScope through the repository.
 * Every request first shows a loading indicator, then reports through its own SingleLiveEvent,
 * setting a value on success and invoking call() on failure. Top-up and wallet-info parameters
 * take their currency from the repository at call time. So a topup made after a successful
 * getWalletInfo uses the currency that call stored.
 */
package com.ralvalix.pegasus.ui.wallet.topup

import androidx.lifecycle.viewModelScope
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.fleet.PaymentMethod
import com.ralvalix.pegasus.data.model.fleet.WalletSetting
import com.ralvalix.pegasus.data.model.user.UserInfo
import com.ralvalix.pegasus.data.network.response.ListCardResponse
import com.ralvalix.pegasus.data.network.response.ListValueDefaultResponse
import com.ralvalix.pegasus.data.network.response.TopUpResponse
import com.ralvalix.pegasus.data.network.response.WalletInfoResponse
import com.ralvalix.pegasus.data.source.remote.ServiceUtils
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import org.json.JSONObject
import javax.inject.Inject

class TopupViewModel @Inject constructor() : AppViewModel() {
    val listCardObserver = SingleLiveEvent<ListCardResponse>()
    val topUpObserver = SingleLiveEvent<TopUpResponse>()
    val walletInfoObserver = SingleLiveEvent<WalletInfoResponse>()
    val valueDefaultObserver = SingleLiveEvent<ArrayList<ListValueDefaultResponse.Model>>()

    fun getMethodDefaultID(): String? {
        return repository.methodDefaultID
    }

    fun addMethodId(id: String){
        repository.addMethodId(id)
    }

    /**
     * Falls back to an empty string when the repository holds no top-up currency, so the request
     * builders below never receive null.
     */
    fun getCurrencyTopup(): String {
        return repository.currencyTopup ?: ""
    }

    fun getPaymentMethod(): PaymentMethod? {
        // Only the payment method keyed "credit" is looked up here.
        return repository.getPaymentMethod("credit")
    }

    fun getListPaymentMethod(): List<PaymentMethod>? {
        return repository.listPaymentMethod
    }

    fun getUserInfo(): UserInfo? {
        return repository.userInfo
    }

    fun getWalletSetting(): WalletSetting? {
        return repository.walletSetting
    }

    fun getListCard() {
        showLoading()
        networkBoundResource(viewModelScope, {
            repository.getListCardAsync(JSONObject())
        }, {
            closeLoading()
            listCardObserver.value = it
        }, {
            // Stores the fetched cards and clearance houses in the repository; the !! calls throw
            // if the response lacks either list.
            repository.addCreditCards(it.cards!!, it.paymentClearanceHouses!!)
        }, {
            // Failure is signalled with call() instead of a response, so observers must handle an
            // event that carries no response.
            listCardObserver.call()
            showLoadingError()
        })
    }

    fun topup(data3ds: String, type: String, amount: Double, token: String) {
        showLoading()
        // The currency is read now, so a later currency change does not affect this request.
        val params = ServiceUtils.getTopUpObject(data3ds, type, amount, token, getCurrencyTopup())
        networkBoundResource2(viewModelScope, {
            repository.topup(params)
        }, {
            closeLoading()
            topUpObserver.value = it
        }) {
            showLoadingError()
            topUpObserver.call()
        }
    }

    fun getWalletInfo() {
        showLoading()
        val params = ServiceUtils.getWalletInfoObject(getCurrencyTopup())
        networkBoundResource2(viewModelScope, {
            repository.getWalletInfo(params)
        }, {
            closeLoading()
            // A response that arrives but has a code other than 200 is treated the same as a
            // network failure.
            if (it.returnCode != 200) {
                showLoadingError()
                walletInfoObserver.call()
            } else {
                // The wallet's currency is stored only after the server accepts the wallet request.
                repository.addCurrencyTopup(it.response?.currencyISO ?: getCurrencyTopup())
                walletInfoObserver.value = it
            }
        }) {
            showLoadingError()
            walletInfoObserver.call()
        }
    }

    fun getValueDefault() {
        showLoading()
        networkBoundResource2(viewModelScope, {
            repository.getValueDefault(repository.fleetId)
        }, {
            closeLoading()
            valueDefaultObserver.value = it.passengerApp
        }) {
            // On failure this path only closes the loading indicator and shows no error, unlike
            // the other requests.
            closeLoading()
            valueDefaultObserver.call()
        }
    }
}
