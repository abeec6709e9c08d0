/*
 * Card-adding screen state that hands card, payment-method, fleet and user lookups to the
 * inherited repository and runs network calls in viewModelScope through the networkBoundResource
 * helpers. Results reach the screen only through SingleLiveEvent fields. Most network methods call
 * showLoading first, then closeLoading or showLoadingError from their callbacks.
 */
package com.ralvalix.pegasus.ui.card

import androidx.lifecycle.viewModelScope
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.fleet.PaymentMethod
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.data.model.user.UserInfo
import com.ralvalix.pegasus.data.network.response.AddCardResponse
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import org.json.JSONObject
import javax.inject.Inject

class AddCardViewModel @Inject constructor() : AppViewModel() {

    /**
     * Shared by createCreditToken and updateCreditToken, so an observer cannot tell from this
     * event alone which call produced the response.
     */
    val createCardObservable = SingleLiveEvent<AddCardResponse>()

    val checkUnionObservable = SingleLiveEvent<Int>()

    val updateMailObservable = SingleLiveEvent<String>()

    val clientSecret = SingleLiveEvent<String>()

    fun getPaymentMethods(method: String): PaymentMethod? {
        return repository.getPaymentMethod(method)
    }

    val fleetID: String
        get() = repository.getFleetId()

    val isMultiGateway: Boolean
        get() = repository.isMultiGateWay()

    fun getUserInfo(): UserInfo? {
        return repository.getUserInfo()
    }

    fun createCreditToken(queries: JSONObject) {
        showLoading()
        // Uses postValue, which delivers the result to the main thread later; updateCreditToken
        // assigns value directly, so its callback has to run on the main thread.
        networkBoundResource(
            viewModelScope,
            fetch = { repository.createCreditCard(queries) },
            onFetchSuccess = {
                closeLoading()
                createCardObservable.postValue(it)
            },
            onFetchFailed = { showLoadingError() }
        )
    }

    fun updateCreditToken(queries: JSONObject) {
        showLoading()
        networkBoundResource(
            viewModelScope,
            fetch = { repository.updateCreditCard(queries) },
            onFetchSuccess = {
                closeLoading()
                createCardObservable.value = it
            },
            onFetchFailed = { showLoadingError() }
        )
    }

    fun editCreditCard(creditCard: CreditCard) {
        repository.editCreditCard(creditCard)
    }

    fun addCreditCard(creditCard: CreditCard): Boolean {
        return repository.addCreditCard(creditCard)
    }

    fun callSocketSetDefaultCard(queries: JSONObject) {
        // No callbacks are given, so no loading indicator is shown and the response is ignored.
        networkBoundResource(
            viewModelScope,
            fetch = { repository.setDefaultCard(queries) }
        )
    }

    fun checkUnion(map: HashMap<String, Any>) {
        showLoading()
        networkBoundResource2(
            viewModelScope,
            fetch = { repository.checkUnion(map) },
            onFetchSuccess = {
                closeLoading()
                if (it.returnCode == 200 && it.response) {
                    checkUnionObservable.value = 1
                } else {
                    checkUnionObservable.value = 0
                }
            },
            onFetchFailed = {
                showLoadingError()
                checkUnionObservable.value = 0
            }
        )
    }

    fun getClientSecret(crossZone: Boolean) {
        showLoading()
        val queries = HashMap<String, Any>()
        // The type key is always sent, set to "affiliate" for cross-zone cards and to an empty
        // string otherwise.
        queries["type"] = if (crossZone) "affiliate" else ""
        networkBoundResource2(
            viewModelScope,
            fetch = {
                repository.getClientSecret(queries)
            },
            onFetchSuccess = {
                clientSecret.value = it.response?.clientSecret
            },
            onFetchFailed = {
                showLoadingError()
            }
        )
    }

    fun saveEmail(email: String) {
        val userInfo = getUserInfo()
        // Without stored user info the email is dropped and nothing is saved.
        if (userInfo != null) {
            userInfo.email = email
            repository.updatePassengerInfo(userInfo)
        }
    }

}
