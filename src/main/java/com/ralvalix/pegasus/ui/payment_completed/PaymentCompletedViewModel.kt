/*
 * ViewModel for the screen shown after a ride is paid. It reads settings such as SOS numbers, tip
 * methods and fleet phone straight from the repository. It also sends requests (ticket detail,
 * rating, card list, payment-method change, contacts, SOS, SMS, skip-rate) through
 * networkBoundResource or networkBoundResource2 on viewModelScope. Each request gets a success
 * lambda and a failure lambda, which post the result to a SingleLiveEvent the screen observes.
 * Most requests open the loading indicator before sending and close it in both lambdas. skipRate
 * instead ends in showLoadingError when it fails.
 */
package com.ralvalix.pegasus.ui.payment_completed

import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.EmergencyContact
import com.ralvalix.pegasus.data.model.Receipt
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.fleet.FleetInfo
import com.ralvalix.pegasus.data.model.fleet.PaymentMethod
import com.ralvalix.pegasus.data.model.fleet.TipPaymentMethod
import com.ralvalix.pegasus.data.model.user.CreditCard
import com.ralvalix.pegasus.data.network.response.FleetInfoResponse
import com.ralvalix.pegasus.data.network.response.GetTicketResponse
import com.ralvalix.pegasus.data.network.response.ListCardResponse
import com.ralvalix.pegasus.data.network.response.RatingResponse
import com.ralvalix.pegasus.data.source.remote.ServiceUtils
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import com.mivitra.lib.library.SingleLiveEvent
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject

class PaymentCompletedViewModel @Inject constructor() : AppViewModel() {
    /**
     * Set to null when the ticket request fails, so observers must handle a null response.
     */
    val ticketDetailObservable = SingleLiveEvent<GetTicketResponse>()
    val ratingObservable = SingleLiveEvent<RatingResponse>()
    val changeMethodObservable = SingleLiveEvent<Int>()
    val listCardsObservable = SingleLiveEvent<ListCardResponse>()
    var paxWalletBalance: ListCardResponse? = null
    val skipRateObserver = SingleLiveEvent<Any>()
    fun updateFlagWallet() {
        repository.updateFlagWLBL(true)
    }

    val isSOSTurnOn: Boolean
        get() = repository.isSOSTurnOn
    val sOSNumberSaved: String?
        get() = repository.sosNumberSaved
    val sOSNumberDefault: String?
        get() = repository.sosNumberDefault
    val isMultiGateway: Boolean
        get() = repository.isMultiGateWay
    val hideFareCorpoBooking: Boolean
        get() = repository.hideFareCorpoBooking
    /**
     * Gives null whenever the tip feature is inactive, even if a tip payment method is stored.
     */
    val tipMethods: TipPaymentMethod?
        get() = if (repository.isTipActive) {
            repository.tipPaymentMethod
        } else {
            null
        }
    val fleetPhone: String
        get() = repository.fleetPhone
    val valuesDefaultTipAfterRide: List<FleetInfo.ModelTipDefault>?
        get() = repository.valueDefaultTipAfterRide

    fun getPaymentMethods(method: String): PaymentMethod? {
        return repository.getPaymentMethod(method)
    }

    fun callAPISOS(latLng: LatLng, bookId: String?) {
        val json = ServiceUtils.getJsonCallSOS(latLng, bookId)
        networkBoundResource(viewModelScope, { repository.sos(json) })
    }

    val fleetInfoObservable = SingleLiveEvent<FleetInfoResponse>()
    fun getFleetInfo(fleetId: String?, vehicleType: String?, pricingType: Int) {
        // The non-null assertion throws before any request is sent if fleetId is null.
        val data =
            ServiceUtils.getJSONGetIconOnMap(fleetId = fleetId!!, vehicleType, pricingType)
        // On failure observers receive null rather than a FleetInfoResponse.
        networkBoundResource(
            viewModelScope,
            { repository.getFleetInfo(data) },
            { fleetInfoObservable.value = it }, null,
            { fleetInfoObservable.value = null }
        )
    }

    fun getTicketDetailFromServer(bookId: String) {
        showLoading()
        val params = HashMap<String, Any>()
        params["bookId"] = bookId
        params["fleetId"] = repository.fleetId
        networkBoundResource2(
            viewModelScope,
            { repository.getTicketDetailFromServer(params) },
            { response ->
                closeLoading()
                // The receipt is stored before observers are notified, so a getReceipt call made
                // while reacting already sees the new receipt.
                repository.updateReceipt(response.response!!)
                ticketDetailObservable.value = response
            },
            null,
            {
                closeLoading()
                ticketDetailObservable.value = null
            })
    }

    fun deleteReceipt(bookId: String) {
        repository.deleteReceipt(bookId)
    }

    fun getReceipt(bookId: String): Receipt? {
        return repository.getReceipt(bookId)
    }

    fun getBooking(bookId: String): Book? {
        return repository.getBook(bookId)
    }

    val imageUrl: String?
        get() = repository.imageUrl

    fun isShowVehicleRate(): Boolean {
        return repository.isShowVehicleRate
    }

    fun callApiRating(map: HashMap<String, Any>) {
        showLoading()
        networkBoundResource2(viewModelScope, { repository.rating(map) },
            {
                closeLoading()
                ratingObservable.value = it
            }, null,
            {
                // On failure observers get an event carrying no RatingResponse, so they can tell
                // it apart from a success.
                ratingObservable.call()
                closeLoading()
            })
    }

    fun cards(isBusiness: Boolean): List<CreditCard?> {
        return repository.getCreditCards(isBusiness)
    }

    fun getListCardFromServer(latLng: LatLng?) {
        showLoading()
        val params = JSONObject()
        // The geo array is longitude first, then latitude. For example, lat 10.5 and lng 106.7
        // become [106.7, 10.5]. With a null latLng the request carries an empty object.
        latLng?.let {
            val g = JSONArray()
            g.put(it.longitude)
            g.put(it.latitude)
            params.put("geo", g)
        }
        networkBoundResource(viewModelScope,
            { repository.getListCardAsync(params) },
            {
                closeLoading()
                listCardsObservable.value = it
            },
            { repository.addCreditCards(it.cards!!, it.paymentClearanceHouses!!) },
            {
                closeLoading()
                listCardsObservable.call()
            })
    }

    fun emitChangePaymentMethod(bookId: String, paymentType: Int, credit: CreditCard?) {
        // The local payment info is updated before the server call and is left as is if that call
        // fails. With a null card nothing local changes, but the request is still sent.
        credit?.let {
            repository.updatePaymentInfo(
                bookId,
                paymentType,
                credit.cardMask,
                credit.cardType
            )
        }
        showLoading()
        val jsonChangePayment =
            ServiceUtils.getJSONChangePaymentMethod(
                repository.fleetId,
                bookId,
                paymentType,
                credit
            )
        networkBoundResource(
            viewModelScope,
            { repository.emitChangePaymentMethod(jsonChangePayment) },
            {
                closeLoading()
                // Observers get 1 for success and 0 for failure.
                changeMethodObservable.value = 1
            }, null, {
                closeLoading()
                changeMethodObservable.value = 0
            }
        )
    }

    fun addRatingValue(
        driverStars: Int,
        vehicleStars: Int,
        comment: String,
        ratingID: String
    ) {
        repository.addRatingValue(driverStars, vehicleStars, comment, ratingID)
    }

    val ratingValue: Array<String?>
        get() = repository.ratingValue

    fun deletedRatingValue() {
        repository.deleteRatingValue()
    }

    val contactsSuccess = SingleLiveEvent<MutableList<EmergencyContact?>?>()
    fun getContacts() {
        networkBoundResource2(viewModelScope, { repository.getContacts() },
            {
                // Only returnCode 200 delivers the contact list. Any other code, or a failed
                // request, emits an event with no list.
                if (it.returnCode == 200) contactsSuccess.setValue(it.response)
                else contactsSuccess.call()
            }, null,
            { contactsSuccess.call() })
    }

    fun sendSms(bookId: String) {
        val params = HashMap<String, Any>()
        params["bookId"] = bookId
        networkBoundResource2(viewModelScope, { repository.sendSms(params) })
    }

    fun skipRate(bookId: String) {
        showLoading()
        val params = HashMap<String, Any>()
        params["bookId"] = bookId
        // The userId falls back to an empty string when the repository map lacks the key.
        params["userId"] =
            (repository.userIdAndFleetId)["userId"] ?: ""
        networkBoundResource2(
            viewModelScope, { repository.skipRate(params) },
            {
                // An unsuccessful response shows the loading error, and skipRateObserver does not
                // fire.
                if (it.isSuccessful) {
                    closeLoading()
                    skipRateObserver.setValue(it)
                } else showLoadingError()
            }, null,
            { showLoadingError() }
        )
    }
}
