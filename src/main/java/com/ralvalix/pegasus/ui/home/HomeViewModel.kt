/*
 * Backs the home screen and its booking form. It loads bookings, the unread inbox count, the
 * booking waiting to be rated, promos and saved places, asks for vehicles near a pickup, and sends
 * the booking itself. Each request runs through networkBoundResource or networkBoundResource2 on
 * viewModelScope and answers through a LiveData that the screen observes. Booking and promo state
 * is shared with TripViewModel: checkPromo sets its promo, loadDriver fills its vehicleDriverNear,
 * and makeBook reads its vehicle type and promo and toggles isConfirm. resolve() runs before
 * vehicle and booking requests so that typed places get coordinates.
 */
package com.ralvalix.pegasus.ui.home

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.mivitra.lib.library.SingleLiveEvent
import com.mivitra.mapprovider.model.BookingLocation
import com.ralvalix.pegasus.AppViewModel
import com.ralvalix.pegasus.data.model.Promo
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.data.model.user.UserInfo
import com.ralvalix.pegasus.data.network.response.FavouritePlacesResponse
import com.ralvalix.pegasus.data.network.response.InboxUnReadResponse
import com.ralvalix.pegasus.data.network.response.ListPromoResponse
import com.ralvalix.pegasus.data.network.response.PromoResponse
import com.ralvalix.pegasus.ui.trip.TripViewModel
import com.ralvalix.pegasus.ui.trip.option.OptionViewModel
import com.ralvalix.pegasus.util.networkBoundResource
import com.ralvalix.pegasus.util.networkBoundResource2
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject

/** Home and its booking form: bookings, inbox, bookings to rate, vehicles near, promos, saved places and the booking request. */
class HomeViewModel @Inject constructor(val tripViewModel: TripViewModel, private val optionViewModel: OptionViewModel) : AppViewModel() {
    val inboxObserver = SingleLiveEvent<InboxUnReadResponse?>()
    val isIconHomeObserver = MutableLiveData<Boolean?>(false)
    val listBookObservable = MutableLiveData<List<Book?>?>()
    val receiptRating = SingleLiveEvent<String?>()
    val listPromoObservable = SingleLiveEvent<ListPromoResponse>()
    val promoObservable = SingleLiveEvent<PromoResponse>()
    val placesObservable = SingleLiveEvent<List<FavouritePlacesResponse.Place>>()
    /** The id of the booking just made, or null with [bookFailed] set. */
    val bookObservable = SingleLiveEvent<String?>()
    /**
     * Return code of the last rejected booking, or 0 when the request itself failed. It is set
     * before bookObservable receives null, so observers can read it.
     */
    var bookFailed = 0

    /**
     * Only the latest vehicle request is kept, so a newer pickup cancels the older request's
     * answer.
     */
    private var loadDriverJob: Job? = null

    /**
     * These getters read the repository on each access and cache nothing.
     */
    val hasOnActiveBook: String?
        get() = repository.hasOnActiveBook
    val hasWTPBook: String?
        get() = repository.hasWTPBook
    val isOneBookDemand: Boolean
        get() = repository.isOneBookDemand
    val isSOSTurnOn: Boolean
        get() = repository.isSOSTurnOn
    val isWalletOn: Boolean
        get() = repository.walletSetting?.isActive == true
    val inboxNumber: Int?
        get() = repository.inboxNumber
    val userInfo: UserInfo?
        get() = repository.userInfo
    val imageUrl: String
        get() = repository.imageUrl
    val isMOFOn: Boolean
        get() = repository.isMOFOn

    override fun resume(context: Context) {
        super.resume(context)
        getInboxUnRead()
        // The inbox count refreshes on every resume; rating reminders and promos load only on the
        // first resume.
        if (mFirstLoad) {
            mFirstLoad = false
            getListForceRating()
            getListPromo()
        }
    }

    fun getListBooking(skip: Int, limit: Int) {
        networkBoundResource(viewModelScope, { repository.getAllBooking(JSONObject()) }, {
            // getAllBookLocal takes limit before skip, the reverse of this method's parameter
            // order.
            listBookObservable.value = repository.getAllBookLocal(limit, skip)
        }, {
            repository.cleanBook()
            // Replaces the stored bookings with the bookings followed by the reservations; a
            // missing part is skipped.
            repository.addListBooking(ArrayList<Book?>().apply {
                it.booking?.let { books -> addAll(books) }
                it.reservation?.let { books -> addAll(books) }
            })
        }, {
            listBookObservable.value = repository.getAllBookLocal(limit, skip)
        })
    }

    private fun getInboxUnRead() {
        val ids = repository.userIdAndFleetId
        // A missing fleetId or userId is sent as an empty string.
        val queries = hashMapOf<String, Any>("fleetId" to (ids["fleetId"] ?: ""), "userId" to (ids["userId"] ?: ""),
                "appType" to "passenger")
        networkBoundResource2(viewModelScope, { repository.getInboxUnRead(queries) }, {
            inboxObserver.value = it
        }, { repository.addInboxNumber(it.unread) })
    }

    private fun getListForceRating() {
        networkBoundResource(viewModelScope, { repository.getListForceRatingAsync() }, {
            // Only the first booking in remindBookToRate is offered for rating.
            receiptRating.value = it.remindBookToRate?.firstOrNull()
        }, {
            val setting = it.setting
            repository.updateTipAndTax(it.data, setting?.tipActive, setting?.taxActive, setting?.techFeeActive,
                    setting?.meetDriverActive, setting?.tollFeeActive, setting?.airportActive)
        })
    }

    fun getListPromo() {
        networkBoundResource(viewModelScope, { repository.listPromoCodeAsync() }, {
            listPromoObservable.value = it
        })
    }

    fun getPlaces() {
        networkBoundResource2(viewModelScope, { repository.getPlaces(hashMapOf()) }, {
            placesObservable.value = it.response.orEmpty()
        })
    }

    fun checkPromo(promo: Promo) {
        val queries = JSONObject()
        queries.put("fleetId", repository.fleetId)
        queries.put("userId", userInfo?.userId)
        queries.put("promoCode", promo.promotionCode)
        showLoading()
        networkBoundResource(viewModelScope, { repository.checkPromoCode(queries) }, {
            closeLoading()
            // A code the server rejects also clears any promo accepted earlier.
            tripViewModel.promo = if (it.returnCode == 1) promo else null
            promoObservable.value = it
        }, null, {
            closeLoading()
            // The failure path still sends an empty PromoResponse to observers after closing the
            // loading indicator.
            promoObservable.value = PromoResponse()
        })
    }

    /** Asks for the vehicles near [pickup]; the answer goes to the trip's vehicleDriverNear. */
    fun loadDriver(pickup: BookingLocation) {
        stopLoadDriver()
        loadDriverJob = networkBoundResource2(viewModelScope, {
            // geo stays null if the search finds nothing; the exception then ends the request
            // block before any query is sent.
            val geo = resolve(pickup).geo ?: throw IllegalArgumentException("no place for ${pickup.address}")
            val queries = JSONObject()
            queries.put("fleetId", repository.fleetId)
            // The first two entries of geo go, in that order, into a two-element array.
            queries.put("geo", JSONArray().put(geo[0]).put(geo[1]))
            queries.put("address", pickup.address)
            repository.requestVehicleNearAsync(queries).await()
        }, {
            tripViewModel.vehicleDriverNear.value = it.result
        })
    }

    /** Gives a place typed without coordinates those of the first place the search finds. */
    private suspend fun resolve(location: BookingLocation): BookingLocation {
        // Searches only when coordinates are missing and an address exists; otherwise the location
        // is returned untouched.
        if (location.geo == null && !location.address.isNullOrEmpty()) {
            repository.callSocket3rdAsync(location.address, "").await().firstOrNull { it.geo != null }?.let {
                // Writes into the caller's object, so the pickup or destination passed in keeps
                // the found coordinates. The address is kept when the search result has none.
                location.geo = it.geo
                location.address = it.address ?: location.address
            }
        }
        return location
    }

    fun stopLoadDriver() {
        loadDriverJob?.cancel()
        loadDriverJob = null
    }

    fun makeBook(pickup: BookingLocation, destination: BookingLocation?) {
        val gson = Gson()
        tripViewModel.isConfirm = true
        isIconHomeObserver.value = true
        showLoading()
        networkBoundResource2(viewModelScope, {
            val queries = JSONObject()
            queries.put("fleetId", repository.fleetId)
            queries.put("userId", userInfo?.userId)
            // Both places are resolved inside the request block and then serialised with Gson into
            // JSON objects.
            queries.put("pickup", JSONObject(gson.toJson(resolve(pickup))))
            destination?.let { queries.put("destination", JSONObject(gson.toJson(resolve(it)))) }
            queries.put("vehicleTypeRequest", tripViewModel.vehicleTypeRequest)
            queries.put("promoCode", tripViewModel.promo?.promotionCode)
            queries.put("pickUpTime", "Now")
            optionViewModel.infoAir?.let { queries.put("flightNumber", it.flightNumber) }
            repository.makeBookAsync(queries).await()
        }, {
            closeLoading()
            tripViewModel.isConfirm = false
            val book = it.info
            // Success needs returnCode 1 and a bookId; anything else counts as a rejection, with
            // that code stored in bookFailed.
            if (it.returnCode == 1 && book?.bookId != null) {
                // Any place the server left out is filled with the one that was sent, before the
                // book goes to the local store and the recent locations.
                if (book.pickup == null) book.pickup = pickup
                if (book.destination == null) book.destination = destination
                repository.addBook(book)
                repository.addRecentLocation(book)
                tripViewModel.promo = null
                bookObservable.value = book.bookId
            } else {
                bookFailed = it.returnCode
                bookObservable.value = null
            }
            isIconHomeObserver.value = false
        }, null, {
            closeLoading()
            tripViewModel.isConfirm = false
            bookFailed = 0
            bookObservable.value = null
            isIconHomeObserver.value = false
        })
    }
}
